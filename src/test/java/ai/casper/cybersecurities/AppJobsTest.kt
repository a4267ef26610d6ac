package ai.casper.cybersecurities

import android.app.KeyguardManager
import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import android.os.VibratorManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowVibrator

/** One test a job, driven through MainActivity's screens as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AppJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: AppViewModel

    @Before
    fun start() {
        TestHost.boot()
        relaunch()
    }

    @After
    fun stop() = scenario.close()

    private fun relaunch() {
        TestHost.launch().let { scenario = it.first; vm = it.second }
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    private fun gone(text: String) = compose.onNodeWithText(text, substring = true).assertDoesNotExist()

    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    private fun ask(question: String) {
        tap("AGENT")
        field(0).performTextInput(question)
        tap("SEND")
        TestHost.idleUntil { !vm.agentBusy }
        compose.waitForIdle()
    }

    @Test
    fun tabsAndTilesSwitchScreensAndTheDotFollowsTheScan() {
        shows("PROTECTED")
        tap("KEYS"); shows("A passkey replaces a password")
        tap("AGENT"); shows("LIVE MODEL ACTIVE")
        tap("YOU"); shows("Create your account")
        tap("MENU"); shows("Tune how Casper watches over you.")
        for ((tile, screen) in listOf(
            "Passkeys" to "A passkey replaces", "Ask Casper" to "LIVE MODEL ACTIVE",
            "Profile" to "Create your account", "Settings" to "Tune how Casper",
        )) {
            tap("HOME"); tap(tile); shows(screen)
        }
        vm.runScan()
        compose.waitForIdle()
        shows("OFFLINE")
        TestHost.idleUntil { !vm.scanning }
        compose.waitForIdle()
        shows("PROTECTED")
    }

    @Test
    fun scanScoresTheDeviceListsRisksFirstAndExpandsToTheFix() {
        val first = vm.report!!
        assertTrue(first.risks.isNotEmpty())
        shows("GRADE ${first.grade}"); shows(first.headline)
        shows("CRITICAL · ${first.risks.first().title.uppercase()}")
        val order = listOf("RISK", "WARN", "PASS")
        val labels = compose.onAllNodes(hasText("RISK") or hasText("WARN") or hasText("PASS"), true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(first.checks.size, labels.size)
        assertEquals(labels.sortedBy { order.indexOf(it) }, labels)

        val risk = first.risks.first()
        gone(risk.fix!!)
        tap(risk.title)
        shows(risk.detail); shows(risk.fix!!)

        // Once the lock passes, its open row moves down; the row that takes its place stays closed.
        assertEquals("screen_lock", risk.id)
        shadowOf(TestHost.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ShadowVibrator.reset()
        tap("RUN FULL SCAN")
        shows("SCANNING…")
        TestHost.idleUntil { !vm.scanning }
        assertNotSame(first, vm.report)
        compose.waitForIdle()
        vm.report!!.checks.filter { it.id != risk.id }.forEach { gone(it.detail) }
        val vibrator = TestHost.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertTrue(shadowOf(vibrator).isVibrating)
    }

    @Test
    fun agentGreetsFromTheScanAnswersChipsAndClears() {
        tap("AGENT")
        shows("Your score is ${vm.report!!.score}/100")
        compose.onNodeWithText("SEND").assertIsNotEnabled()
        tap("Was Adobe breached?")
        TestHost.idleUntil { !vm.agentBusy }
        compose.waitForIdle()
        shows("matching \"adobe\"")
        tap("CLEAR CHAT")
        assertEquals(1, vm.messages.size)
        gone("matching \"adobe\"")
    }

    @Test
    fun agentChecksPasswordsAgainstTheRangeServer() {
        ask("check password password123")
        shows("That password has appeared in")
        ask("is my password 'Vq7-orbit-lantern-quietly-92'")
        shows("does not appear in any known breach")
        TestHost.stopServer()
        ask("check password password123")
        shows("I couldn't reach the breach database:")
    }

    @Test
    fun agentLooksSitesUpInTheCatalogue() {
        ask("was adobe breached")
        shows("• Adobe (2013-10-04)")
        ask("check linkedin.com")
        shows("matching \"linkedin.com\"")
        ask("check site nosuchsite123")
        shows("No recorded breach matches \"nosuchsite123\"")
        TestHost.stopServer()
        TestHost.newProcess()
        ask("was dropbox breached")
        shows("I couldn't reach the breach database:")
    }

    @Test
    fun agentAnswersFromTheScanLocally() {
        ask("what should I do first?")
        shows("Do these in order.")
        ask("how do I spot a phishing text?")
        shows("Phishing almost always")
    }

    @Test
    fun agentAsksTheModelWithTheScan() {
        ask("Should I trust browser extensions?")
        val reply = vm.messages.last().text
        assertTrue(reply, reply.contains(vm.report!!.risks.first().title))
        shows(reply.lines().first())
    }

    @Test
    fun agentFallsBackWhenTheModelFails() {
        TestHost.stopServer()
        ask("Should I trust browser extensions?")
        shows("I can answer that best with specifics.")
        shows("Right now you're at ${vm.report!!.score}/100")
    }

    @Test
    fun passkeysAreCreatedSignedCopiedAndDeleted() {
        vm.createPasskey("mybank.example", "me")
        tap("KEYS")
        tap("CREATE A PASSKEY")
        compose.onNodeWithText("GENERATE KEY PAIR").assertIsNotEnabled()
        field(0).performTextInput("github.com")
        field(1).performTextInput("octo@example.com")
        compose.onNodeWithText("GENERATE KEY PAIR").assertIsEnabled()
        tap("GENERATE KEY PAIR")
        shows("Key generated in secure hardware.")
        val pk = vm.passkeys.single { it.appName == "github.com" }
        tap("DISMISS")
        gone("Key generated")

        tap("github.com")
        shows("Curve")
        tap("SIGN")
        shows("Signature verified")
        compose.mainClock.advanceTimeBy(4_500)
        gone("Signature verified")
        tap("COPY PUBLIC KEY")
        val clip = TestHost.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(pk.publicKeyB64, clip.getItemAt(0).text)
        tap("DELETE")
        shows("Tap DELETE again to confirm.")
        tap("DELETE")
        assertEquals(listOf("mybank.example"), vm.passkeys.map { it.appName })
        gone("Curve"); gone("Tap DELETE again")
    }

    @Test
    fun biometricGateRefusesWithoutAScreenLock() {
        vm.updateBiometricGate(true)
        vm.createPasskey("github.com", "octo")
        Shadow.extract<ShadowBiometricManager>(TestHost.app.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        tap("KEYS")
        tap("github.com")
        shows("No screen lock or biometric is set up on this device.")
        gone("Curve")
    }

    @Test
    fun accountIsCreatedSignedIntoSignedOutAndDeleted() {
        tap("YOU")
        field(1).performTextInput("jane@example.com")
        field(2).performTextInput("correct horse 42!")
        shows("Excellent.")
        tap("CREATE ACCOUNT")
        shows("Enter your name.")
        field(0).performTextInput("Jane  Q Doe")
        tap("CREATE ACCOUNT")
        shows("JQ"); shows("Member since"); shows("PASSKEYS")

        tap("SIGN OUT")
        shows("Welcome back")
        field(0).performTextInput("jane@example.com")
        field(1).performTextInput("wrong password")
        tap("SIGN IN")
        shows("Email or password is incorrect.")
        field(1).performTextReplacement("correct horse 42!")
        tap("SIGN IN")
        shows("PROTECTED BY CASPER")

        tap("DELETE ACCOUNT")
        tap("DELETE")
        shows("Create your account")
        assertFalse(vm.accountExists)
    }

    @Test
    fun settingsPersistAndEraseAll() {
        val toggles = listOf("Scan on open", "Biometric gate", "Threat alerts", "Haptics")
        tap("MENU")
        toggles.forEach { tap(it) }
        field(0).performTextInput("gsk_test")
        tap("SAVE KEY")
        shows("SAVED")
        shows("Security patch")

        scenario.close()
        TestHost.newProcess()
        relaunch()
        assertNull(vm.report)
        tap("MENU")
        compose.onNodeWithText("Scan on open").assertIsOff()
        compose.onNodeWithText("Biometric gate").assertIsOn()
        compose.onNodeWithText("Threat alerts").assertIsOff()
        compose.onNodeWithText("Haptics").assertIsOff()
        assertEquals("gsk_test", vm.apiKey)
        tap("REMOVE")
        assertEquals("", vm.apiKey)

        vm.createPasskey("github.com", "octo")
        tap("ERASE ALL CASPER DATA")
        tap("ERASE EVERYTHING")
        assertTrue(vm.passkeys.isEmpty())
        compose.onNodeWithText("Scan on open").assertIsOn()
        compose.onAllNodesWithText("Biometric gate")[0].assertIsOff()
    }

    @Test
    fun everythingSurvivesARestartEncrypted() {
        vm.createAccount("Jane Doe", "jane@example.com", "correct horse 42!")
        val pk = vm.createPasskey("github.com", "octo")!!
        vm.updateHaptics(false)
        vm.updateApiKey("gsk_secret")
        scenario.close()
        TestHost.newProcess()

        val again = AppViewModel(TestHost.app)
        assertEquals("Jane Doe", again.account?.name)
        assertEquals(listOf(pk), again.passkeys)
        assertTrue(again.verifyPasskey(pk.id))
        assertFalse(again.haptics)
        assertEquals("gsk_secret", again.apiKey)
        val file = File(TestHost.app.dataDir, "shared_prefs/casper_secure_store.xml").readText()
        assertFalse(file.contains("gsk_secret") || file.contains("jane@example.com"))
    }
}
