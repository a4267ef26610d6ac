package ai.casper.cybersecurities

import ai.casper.cybersecurities.data.SecureStore
import ai.casper.cybersecurities.security.BreachChecker
import ai.casper.cybersecurities.stubs.AndroidKeyStoreStandIn
import ai.casper.cybersecurities.stubs.StandInServer
import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * What the device and the network give the app, for the start class and the tests: the Keystore
 * and server stand-ins, a fresh process's empty caches, and a main looper that moves on.
 */
object TestHost {
    private var server: StandInServer? = null

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Registers the stand-ins and starts from an empty store, whatever an earlier test left. */
    fun boot() {
        AndroidKeyStoreStandIn.install()
        if (server == null) server = StandInServer.start()
        newProcess()
        SecureStore.wipe(app)
    }

    /**
     * As after a restart: the store is opened again from its file, the catalogue fetched again,
     * and view models get this test's Application, not one cached by an earlier test.
     */
    fun newProcess() {
        val statics = listOf(
            SecureStore::class.java to "prefs", BreachChecker::class.java to "cache",
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        )
        for ((owner, name) in statics) owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    fun stopServer() {
        server?.close()
        server = null
    }

    /** Runs the main looper, 100 ms of its clock at a time, until [done] holds. */
    fun idleUntil(done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        error("timed out")
    }

    /** Starts MainActivity as the launcher does and waits for the scan it starts. */
    fun launch(): Pair<ActivityScenario<MainActivity>, AppViewModel> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        idleUntil { !vm.scanning && vm.messages.isNotEmpty() }
        return scenario to vm
    }
}
