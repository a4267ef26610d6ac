package ai.casper.cybersecurities

import ai.casper.cybersecurities.agent.Agent
import ai.casper.cybersecurities.data.Account
import ai.casper.cybersecurities.data.AccountManager
import ai.casper.cybersecurities.data.AuthResult
import ai.casper.cybersecurities.data.PasskeyManager
import ai.casper.cybersecurities.data.Prefs
import ai.casper.cybersecurities.data.SecureStore
import ai.casper.cybersecurities.security.BreachChecker
import ai.casper.cybersecurities.security.BreachLookup
import ai.casper.cybersecurities.security.Check
import ai.casper.cybersecurities.security.DeviceScanner
import ai.casper.cybersecurities.security.PasswordVerdict
import ai.casper.cybersecurities.security.ScanReport
import ai.casper.cybersecurities.security.Severity
import ai.casper.cybersecurities.security.Severity.GOOD
import ai.casper.cybersecurities.security.Severity.RISK
import ai.casper.cybersecurities.security.Severity.WARN
import android.os.Build
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** The rules and branches the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx get() = TestHost.app

    @Before
    fun start() = TestHost.boot()

    private fun check(s: Severity, weight: Int, title: String = "t", fix: String? = null) =
        Check(title, title, "$title detail", s, fix, weight)

    /** A report scoring exactly [score]. */
    private fun scoring(score: Int) = ScanReport(listOf(check(GOOD, score), check(RISK, 100 - score)), 0)

    private fun ask(q: String, report: ScanReport? = null, key: String = "") =
        runBlocking { Agent.respond(q, report, key) }.text

    @Test
    fun scanReportScoresGradesAndHeadlines() {
        assertEquals(100, ScanReport(emptyList(), 0).score)
        assertEquals(66, ScanReport(listOf(check(GOOD, 3), check(WARN, 3)), 0).score)
        assertEquals(0, ScanReport(listOf(check(WARN, 1)), 0).score)
        val grades = mapOf(90 to "A", 89 to "B", 80 to "B", 79 to "C", 70 to "C", 69 to "D", 55 to "D", 54 to "F")
        grades.forEach { (score, grade) -> assertEquals("$score", grade, scoring(score).grade) }
        assertEquals("1 critical issue found", ScanReport(listOf(check(RISK, 1), check(WARN, 1)), 0).headline)
        assertEquals("2 things to tighten up", ScanReport(listOf(check(WARN, 1), check(WARN, 1)), 0).headline)
        assertEquals("No threats detected", ScanReport(listOf(check(GOOD, 1)), 0).headline)
    }

    @Test
    fun agentRoutesPasswordsBeforeSitesAndKeepsTheirCase() {
        assertTrue(ask("is \"password123\" leaked?").startsWith("That password has appeared in 2,486,593"))
        assertTrue(ask("Check Password Password123").startsWith("That password does not appear"))
        assertTrue(ask("check 'adobe.com'").startsWith("That password does not appear"))
        assertTrue(ask("what about 'adobe'").startsWith("I can answer that best"))
        assertTrue(ask("can you check why it's slow? I don't know").startsWith("I can answer that best"))
        assertTrue(ask("is my password password123 strong enough?").startsWith("That password has appeared in 2,486,593"))
        assertTrue(ask("is my password safe", scoring(40)).startsWith("Send it to me"))
    }

    @Test
    fun agentReadsEverySiteQueryForm() {
        for (q in listOf("has linkedin been hacked", "was linkedin.com. breached", "check site linkedin", "check linkedin.com")) {
            assertTrue(q, ask(q).contains("• LinkedIn (2012-05-05) — 164,611,595 accounts"))
        }
        assertTrue(ask("check my phone.").startsWith("I can answer that best"))
    }

    @Test
    fun agentLocalAnswersNeedAReportAndKeepTheirOrder() {
        val report = ScanReport(listOf(check(RISK, 25, "Screen lock", "Set a PIN."), check(WARN, 5, "Auto-lock", "Shorter.")), 0)
        assertTrue(ask("am I safe? what should I do", report).startsWith("There are open doors"))
        assertTrue(ask("what should I do first", report).contains("1. Screen lock\n   Screen lock detail\n   → Set a PIN.\n\n2. Auto-lock"))
        assertTrue(ask("help me with my score", report).startsWith("Score 6/100 — grade F.\n\n[RISK] Screen lock\n[WARN] Auto-lock"))
        assertTrue(ask("how do I check a password", report).startsWith("Send it to me"))
        assertTrue(ask("hello there", report).startsWith("I'm Casper"))
        assertTrue(ask("what should I do first", null).endsWith("\"What should I do first?\"\n\n"))
        assertTrue(ask("tell me a joke", report).endsWith("Right now you're at 6/100, grade F."))
    }

    @Test
    fun agentUsesTheModelOnlyWithAKeyAndFallsBackWhenItFails() {
        val report = scoring(40)
        assertTrue(ask("tell me a joke", report, "gsk_key").contains("tell me a joke"))
        assertTrue(ask("tell me a joke", report, " ").startsWith("I can answer that best"))
        System.setProperty("casper.llm.url", System.getProperty("casper.llm.url").replace("/openai/", "/nowhere/"))
        try {
            assertTrue(ask("tell me a joke", report, "gsk_key").startsWith("I can answer that best"))
        } finally {
            TestHost.stopServer(); TestHost.boot()
        }
    }

    @Test
    fun accountValidatesInOrderSignsInAndOutAndScoresStrength() {
        fun create(name: String, email: String, pw: String) =
            (AccountManager.createAccount(ctx, name, email, pw, 5L) as? AuthResult.Error)?.message
        assertEquals("No account on this device yet. Create one.", (AccountManager.signIn(ctx, "a@b.co", "x") as AuthResult.Error).message)
        assertEquals("Enter your name.", create(" ", "bad", "short"))
        assertEquals("That email doesn't look right.", create("Jane", "bad", "short"))
        assertEquals("Password must be at least 8 characters.", create("Jane", "jane@example.com", "short"))
        assertEquals(null, create(" Jane ", " Jane@Example.com ", "long enough"))
        assertEquals("An account already exists on this device.", create("Joe", "joe@example.com", "long enough"))

        AccountManager.signOut(ctx)
        assertTrue(AccountManager.exists(ctx))
        assertEquals(null, AccountManager.current(ctx))
        assertTrue(AccountManager.signIn(ctx, "joe@example.com", "long enough") is AuthResult.Error)
        assertTrue(AccountManager.signIn(ctx, "jane@example.com", "long enougH") is AuthResult.Error)
        val ok = AccountManager.signIn(ctx, " JANE@example.com", "long enough") as AuthResult.Ok
        assertEquals(Account("Jane", "jane@example.com", 5L), ok.account)

        val strengths = mapOf("" to 0, "abcdefgh" to 1, "abcdefgh1" to 2, "abcdefgh1!" to 3, "abcdefghijkl1!" to 4, "Password1" to 0)
        strengths.forEach { (pw, s) -> assertEquals(pw, s, AccountManager.strength(pw).first) }
        assertEquals("This is one of the most common passwords in the world.", AccountManager.strength("FOOTBALL").second)
    }

    @Test
    fun passkeyIndexListsNewestFirstAndDropsMalformedEntries() {
        SecureStore.get(ctx).edit().putString(
            "passkey_index",
            """[{"id":"a","appName":"A","username":"u","createdAt":1,"pub":"p"},{"id":"bad"},
               {"id":"b","appName":"B","username":"u","createdAt":3,"pub":"q","hw":true}]""",
        ).apply()
        assertEquals(listOf("b" to true, "a" to false), PasskeyManager.list(ctx).map { it.id to it.hardwareBacked })
        PasskeyManager.delete(ctx, "b")
        assertEquals(listOf("a"), PasskeyManager.list(ctx).map { it.id })
        SecureStore.get(ctx).edit().putString("passkey_index", "not json").apply()
        assertTrue(PasskeyManager.list(ctx).isEmpty())
    }

    @Test
    fun rangeReplyCountsOnlyAPositiveMatchInAnyCase() {
        val hash = java.security.MessageDigest.getInstance("SHA-1").digest("hunter2".toByteArray())
            .joinToString("") { "%02X".format(it) }
        var body = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/range/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(body.toByteArray()) } }
            start()
        }
        System.setProperty("casper.range.url", "http://127.0.0.1:${server.address.port}/range/")
        try {
            fun verdict(reply: String) = runBlocking { body = reply; BreachChecker.checkPassword("hunter2") }
            assertEquals(PasswordVerdict.Pwned(17), verdict("${"0".repeat(35)}:0\r\n${hash.drop(5).lowercase()}:17\r\n"))
            assertEquals(PasswordVerdict.Clean, verdict("${hash.drop(5)}:0\r\n"))
            assertEquals(PasswordVerdict.Clean, verdict("${hash.drop(5)}:many\r\n"))
            assertEquals(PasswordVerdict.Failed("Enter a password to check."), runBlocking { BreachChecker.checkPassword("  ") })
        } finally {
            server.stop(0); TestHost.stopServer(); TestHost.boot()
        }
    }

    @Test
    fun catalogueMatchesDomainOrNameLargestFirst() = runBlocking {
        val adobe = BreachChecker.searchBreaches(" WWW.Adobe.com ") as BreachLookup.Found
        assertEquals(listOf("Adobe"), adobe.breaches.map { it.name })
        val all = (BreachChecker.searchBreaches(".com") as BreachLookup.Found).breaches
        assertEquals(all.sortedByDescending { it.accounts }, all)
        assertTrue(all.size > 1)
        assertEquals(BreachLookup.None, BreachChecker.searchBreaches("nosuchsite123"))
        assertEquals(BreachLookup.Failed("Type a website to look up."), BreachChecker.searchBreaches(" "))
    }

    @Test
    fun blankApiKeyFallsBackToTheBuiltInKey() {
        Prefs.setApiKey(ctx, "   ")
        assertEquals("", Prefs.apiKey(ctx))
        assertEquals(Prefs.builtInApiKey(), Prefs.effectiveApiKey(ctx))
        Prefs.setApiKey(ctx, " gsk_mine ")
        assertEquals("gsk_mine", Prefs.effectiveApiKey(ctx))
    }

    @Test
    fun scannerGradesTheScreenTimeout() {
        fun timeout(ms: Int?): Check {
            if (ms != null) Settings.System.putInt(ctx.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, ms)
            return DeviceScanner.scan(ctx, 0).checks.single { it.id == "timeout" }
        }
        assertEquals(WARN to "Could not read the screen timeout.", timeout(null).let { it.severity to it.detail })
        assertEquals(GOOD to "Screen locks after 30s of inactivity.", timeout(30_500).let { it.severity to it.detail })
        assertEquals(WARN, timeout(120_000).severity)
        assertTrue(timeout(120_000).detail.contains("2 min"))
        assertEquals(RISK, timeout(7_200_000).severity)
        assertTrue(timeout(7_200_000).detail.contains("2 h"))
        assertTrue(timeout(0).detail.startsWith("The screen never turns off"))
        assertTrue(timeout(Int.MAX_VALUE).detail.startsWith("The screen never turns off"))
    }

    @Test
    fun scannerAgesThePatchLevel() {
        val saved = Build.VERSION.SECURITY_PATCH
        try {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SECURITY_PATCH", "2026-01-05")
            val patched = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-01-05")!!.time
            fun after(days: Long) = DeviceScanner.scan(ctx, patched + TimeUnit.DAYS.toMillis(days)).checks.single { it.id == "patch" }
            assertEquals(GOOD, after(120).severity)
            assertEquals(WARN to "Last patched 2026-01-05, about 6 months ago. Known holes may be unfixed.",
                after(200).let { it.severity to it.detail })
            assertEquals(RISK, after(366).severity)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SECURITY_PATCH", "unknown")
            assertEquals(WARN to 5, after(0).let { it.severity to it.weight })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SECURITY_PATCH", saved)
        }
    }
}
