/*
 * Holds the app's screen state as Compose-observable properties and routes every change through
 * storage helpers. On creation it loads passkeys, the account and preferences from storage, then
 * either starts a scan that seeds the chat or shows a greeting built without a report. Scans and
 * agent replies run in viewModelScope, and their results are written back to state when they
 * finish. Passkey changes re-read the full list from PasskeyManager so the list matches storage,
 * and each preference updater sets the state before persisting it.
 */
package ai.casper.cybersecurities

import ai.casper.cybersecurities.agent.Agent
import ai.casper.cybersecurities.agent.Author
import ai.casper.cybersecurities.agent.Message
import ai.casper.cybersecurities.data.Account
import ai.casper.cybersecurities.data.AccountManager
import ai.casper.cybersecurities.data.AuthResult
import ai.casper.cybersecurities.data.Haptics
import ai.casper.cybersecurities.data.Passkey
import ai.casper.cybersecurities.data.PasskeyManager
import ai.casper.cybersecurities.data.Prefs
import ai.casper.cybersecurities.data.SecureStore
import ai.casper.cybersecurities.security.DeviceScanner
import ai.casper.cybersecurities.security.ScanReport

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Central app state (scan report, agent chat, passkeys, account, prefs). */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * A getter that resolves the Application on every access, so the view model never holds an
     * activity context.
     */
    private val ctx get() = getApplication<Application>()

    /**
     * Assigning any of these properties triggers recomposition of the screens that read them; the
     * private setters leave changes to this class's methods.
     */
    var report by mutableStateOf<ScanReport?>(null); private set
    var scanning by mutableStateOf(false); private set
    var messages by mutableStateOf<List<Message>>(emptyList()); private set
    var agentBusy by mutableStateOf(false); private set
    var passkeys by mutableStateOf<List<Passkey>>(emptyList()); private set
    var account by mutableStateOf<Account?>(null); private set
    var accountExists by mutableStateOf(false); private set

    // Preferences
    var autoScan by mutableStateOf(true); private set
    var biometricGate by mutableStateOf(false); private set
    var haptics by mutableStateOf(true); private set
    var alerts by mutableStateOf(true); private set
    /**
     * An empty value means no user key is set, and effectiveKey then falls back to the built-in
     * key.
     */
    var apiKey by mutableStateOf(""); private set

    val hasBuiltInKey = Prefs.hasBuiltInKey()
    /**
     * Recomputed on every read, so it follows apiKey changes; it is true when either the user key
     * or the built-in key is non-blank.
     */
    val liveModelActive: Boolean get() = effectiveKey().isNotBlank()
    /**
     * The user key wins unless it is blank; for example, "" or "  " both select the built-in key.
     */
    private fun effectiveKey(): String = apiKey.ifBlank { Prefs.builtInApiKey() }

    init {
        // Load stored state.
        passkeys = PasskeyManager.list(ctx)
        account = AccountManager.current(ctx)
        accountExists = AccountManager.exists(ctx)
        autoScan = Prefs.bool(ctx, Prefs.autoScanKey, true)
        biometricGate = Prefs.bool(ctx, Prefs.biometricKey, false)
        haptics = Prefs.bool(ctx, Prefs.hapticsKey, true)
        alerts = Prefs.bool(ctx, Prefs.alertsKey, true)
        apiKey = Prefs.apiKey(ctx)

        // Runs after the preferences above are loaded, because autoScan decides the path; seedChat
        // makes the first greeting use the scan result.
        if (autoScan) runScan(seedChat = true)
        else messages = listOf(Agent.greeting(null))
    }

    fun runScan(seedChat: Boolean = false) {
        // Returns early while a scan is in flight, so a second call does not start another.
        if (scanning) return
        viewModelScope.launch {
            scanning = true
            val started = System.currentTimeMillis()
            // The scan runs on the Default dispatcher, and its result is handed back to the
            // launching coroutine.
            val result = withContext(Dispatchers.Default) {
                DeviceScanner.scan(ctx, System.currentTimeMillis())
            }
            // Keep the scanning state up for at least 900 ms before revealing the report.
            val elapsed = System.currentTimeMillis() - started
            // For example, a 300 ms scan waits another 600 ms, and a 1200 ms scan shows its report
            // at once.
            if (elapsed < 900) delay(900 - elapsed)
            report = result
            scanning = false
            if (haptics) Haptics.doubleTap(ctx)
            // The greeting replaces the whole chat only when seeding or when the chat is empty, so
            // a manual rescan keeps the current conversation.
            if (seedChat || messages.isEmpty()) {
                messages = listOf(Agent.greeting(result).copy(timestamp = System.currentTimeMillis()))
            }
        }
    }

    /** Ask the agent a free-text question. */
    fun ask(text: String) {
        val q = text.trim()
        // Blank input is ignored, and agentBusy allows only one pending question at a time.
        if (q.isEmpty() || agentBusy) return
        val now = System.currentTimeMillis()
        // The question is appended before the reply is requested, so it shows while the agent
        // works.
        messages = messages + Message(Author.USER, q, now)
        agentBusy = true
        viewModelScope.launch {
            // Agent.respond gets the latest report, which may still be null if no scan has
            // finished.
            val reply = Agent.respond(q, report, effectiveKey())
            messages = messages + reply.copy(timestamp = System.currentTimeMillis())
            agentBusy = false
            if (haptics) Haptics.tap(ctx)
        }
    }

    fun clearChat() {
        // The chat is reset to a single greeting built from the current report.
        messages = listOf(Agent.greeting(report).copy(timestamp = System.currentTimeMillis()))
    }

    // ── Passkeys ─────────────────────────────────────────────────────────

    /** The new passkey, or null when the Keystore could not make the key. */
    fun createPasskey(appName: String, username: String): Passkey? {
        // Any exception from creation becomes null, and the list is reloaded either way.
        val pk = runCatching {
            PasskeyManager.create(ctx, appName, username, System.currentTimeMillis())
        }.getOrNull()
        passkeys = PasskeyManager.list(ctx)
        return pk
    }

    fun removePasskey(id: String) {
        PasskeyManager.delete(ctx, id)
        passkeys = PasskeyManager.list(ctx)
    }

    /** Signs a test challenge with the passkey; true if signing succeeded. */
    fun verifyPasskey(id: String): Boolean {
        val challenge = "casper-challenge-$id".toByteArray()
        // Success depends only on sign returning non-null; the signature itself is discarded.
        return PasskeyManager.sign(id, challenge) != null
    }

    // ── Account ──────────────────────────────────────────────────────────

    /** @return error message, or null on success */
    fun createAccount(name: String, email: String, pw: String): String? =
        when (val r = AccountManager.createAccount(ctx, name, email, pw, System.currentTimeMillis())) {
            is AuthResult.Ok -> { account = r.account; accountExists = true; null }
            is AuthResult.Error -> r.message
        }

    /**
     * Only account is set here; accountExists is left as it was.
     */
    fun signIn(email: String, pw: String): String? =
        when (val r = AccountManager.signIn(ctx, email, pw)) {
            is AuthResult.Ok -> { account = r.account; null }
            is AuthResult.Error -> r.message
        }

    /**
     * accountExists stays true, so the stored account remains available to sign in to.
     */
    fun signOut() { AccountManager.signOut(ctx); account = null }

    fun deleteAccount() {
        AccountManager.deleteAccount(ctx); account = null; accountExists = false
    }

    // ── Preferences / data ───────────────────────────────────────────────

    fun updateAutoScan(v: Boolean) { autoScan = v; Prefs.setBool(ctx, Prefs.autoScanKey, v) }
    /**
     * Each updater sets the observable value first and then writes it to Prefs under its key.
     */
    fun updateBiometricGate(v: Boolean) { biometricGate = v; Prefs.setBool(ctx, Prefs.biometricKey, v) }
    fun updateHaptics(v: Boolean) { haptics = v; Prefs.setBool(ctx, Prefs.hapticsKey, v) }
    fun updateAlerts(v: Boolean) { alerts = v; Prefs.setBool(ctx, Prefs.alertsKey, v) }
    fun updateApiKey(v: String) { apiKey = v; Prefs.setApiKey(ctx, v) }

    /**
     * Clears stored passkeys and the secure store, then resets the in-memory state to the defaults
     * used in init; clearChat runs last and builds its greeting from the report still held.
     */
    fun wipeEverything() {
        PasskeyManager.deleteAll(ctx)
        SecureStore.wipe(ctx)
        passkeys = emptyList()
        account = null; accountExists = false
        apiKey = ""
        autoScan = true; biometricGate = false; haptics = true; alerts = true
        clearChat()
    }
}
