/*
 * Hosts the whole UI in one activity: onCreate enables edge-to-edge and sets the content to
 * CasperApp wrapped in the theme. CasperApp gets the activity's AppViewModel and keeps the
 * selected tab in saveable state. It shows a top bar and an animated area that swaps between five
 * screens by tab. Every screen and the top bar receive the same view model, so state changes on
 * one screen appear on the others.
 */
package ai.casper.cybersecurities

import ai.casper.cybersecurities.ui.Tab
import ai.casper.cybersecurities.ui.TopNav
import ai.casper.cybersecurities.ui.screens.AccountScreen
import ai.casper.cybersecurities.ui.screens.AgentScreen
import ai.casper.cybersecurities.ui.screens.HomeScreen
import ai.casper.cybersecurities.ui.screens.PasskeysScreen
import ai.casper.cybersecurities.ui.screens.SettingsScreen
import ai.casper.cybersecurities.ui.theme.CasperTheme
import ai.casper.cybersecurities.ui.theme.Surface

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity

/** Single-activity host. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContent so the window draws behind the system bars;
        // the padding modifiers in CasperApp keep content clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { CasperRoot() }
    }
}

@Composable
fun CasperRoot() {
    CasperTheme { CasperApp() }
}

// ───────── App shell ─────────
@Composable
fun CasperApp(vm: AppViewModel = viewModel()) {
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation,
    // starting at HOME.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    // The call resolves to the material3 Surface composable, while the color argument is the
    // theme's Surface value.
    Surface(Modifier.fillMaxSize(), color = Surface) {
        Column(
            Modifier.fillMaxSize().background(Surface)
                .statusBarsPadding().navigationBarsPadding().imePadding(),
        ) {
            // The third argument is false while a scan is running.
            TopNav(tab, { tab = it }, !vm.scanning)

            AnimatedContent(
                targetState = tab,
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    val forward = targetState.ordinal > initialState.ordinal
                    (slideInHorizontally(tween(230)) { if (forward) 40 else -40 } + fadeIn(tween(230)))
                        .togetherWith(fadeOut(tween(130)))
                },
                label = "screen",
            ) { current ->
                when (current) {
                    // HomeScreen also gets the tab setter, so it can switch tabs itself.
                    Tab.HOME -> HomeScreen(vm, { tab = it })
                    Tab.KEYS -> PasskeysScreen(vm)
                    Tab.AGENT -> AgentScreen(vm)
                    Tab.ACCOUNT -> AccountScreen(vm)
                    Tab.SETTINGS -> SettingsScreen(vm)
                }
            }
        }
    }
}
