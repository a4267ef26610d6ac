/*
 * Builds the settings screen as one scrolling Compose column with five parts: protection toggles,
 * entry of a model API key, facts about the device, a two-step erase flow and a footer. Persistent
 * settings and data live in AppViewModel. The screen reads its properties on each composition and
 * writes back only through its update and wipe calls. The only local state is four remembered
 * values: the key draft, whether the key is shown, whether the erase confirmation is open, and the
 * saved flag. A private Spec helper lays out each label and value row of the device card.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel
import ai.casper.cybersecurities.R
import ai.casper.cybersecurities.ui.CasperCard
import ai.casper.cybersecurities.ui.GhostButton
import ai.casper.cybersecurities.ui.Hairline
import ai.casper.cybersecurities.ui.Ic
import ai.casper.cybersecurities.ui.MonoField
import ai.casper.cybersecurities.ui.PrimaryButton
import ai.casper.cybersecurities.ui.SectionLabel
import ai.casper.cybersecurities.ui.ToggleRow
import ai.casper.cybersecurities.ui.theme.Blue
import ai.casper.cybersecurities.ui.theme.Danger
import ai.casper.cybersecurities.ui.theme.Good
import ai.casper.cybersecurities.ui.theme.GoodSoft
import ai.casper.cybersecurities.ui.theme.Ink
import ai.casper.cybersecurities.ui.theme.InkFaint
import ai.casper.cybersecurities.ui.theme.InkMuted

import android.os.Build

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(vm: AppViewModel) {
    // The draft is seeded from vm.apiKey only on first composition. remember does not re-read it
    // later, so while the screen stays composed the draft changes only through typing, REMOVE or
    // the erase handler below.
    var keyDraft by remember { mutableStateOf(vm.apiKey) }
    // This is passed to MonoField as revealed and flipped by its onToggle, so the key starts
    // hidden each time the screen is composed afresh.
    var showKey by remember { mutableStateOf(false) }
    // This switches the danger zone between a single button and a confirmation card, so erasing
    // always takes two taps.
    var confirmWipe by remember { mutableStateOf(false) }
    // This is true only between a save and the next edit, removal or wipe, and it drives the
    // button's label and icon.
    var saved by remember { mutableStateOf(false) }

    // verticalScroll comes before the padding modifiers, so the 18dp sides and the 32dp bottom pad
    // the scrolled content rather than the viewport, and the bottom gap scrolls into view after
    // the footer.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 32.dp)
    ) {
        Spacer(Modifier.height(22.dp))
        Text("Settings", color = Ink, style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(8.dp))
        Text("Tune how Casper watches over you.", color = InkMuted, style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(22.dp))
        SectionLabel("Protection")
        Spacer(Modifier.height(10.dp))
        CasperCard {
            // The toggles have no local state. Each one reads the view model and writes through its
            // update call, which persists the choice, so they always reflect its current values.
            ToggleRow(R.drawable.ic_scan_line, "Scan on open", "Read the device's posture every time you launch Casper.", vm.autoScan) { vm.updateAutoScan(it) }
            Hairline()
            ToggleRow(R.drawable.ic_fingerprint, "Biometric gate", "Require fingerprint or face before revealing passkey details.", vm.biometricGate) { vm.updateBiometricGate(it) }
            Hairline()
            ToggleRow(R.drawable.ic_bell, "Threat alerts", "Surface a banner the moment a critical risk appears.", vm.alerts) { vm.updateAlerts(it) }
            Hairline()
            ToggleRow(R.drawable.ic_smartphone, "Haptics", "Vibrate on scan completion and agent replies.", vm.haptics) { vm.updateHaptics(it) }
        }

        Spacer(Modifier.height(22.dp))
        SectionLabel("Agent intelligence")
        Spacer(Modifier.height(10.dp))
        CasperCard {
            Text(
                "Casper's agent works fully offline: it reasons over your real scan and queries the " +
                    "live breach database. A language model answers open-ended questions too, grounded in " +
                    "that same real data.",
                color = InkMuted, style = MaterialTheme.typography.bodySmall
            )
            // This tests the draft, not the stored key, so the banner reacts to typing before
            // anything is saved. For example, with a built-in key and an empty draft it shows,
            // after typing "g" it hides, and after deleting back to blank it shows again.
            if (vm.hasBuiltInKey && keyDraft.isBlank()) {
                Spacer(Modifier.height(11.dp))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(GoodSoft).padding(11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Ic(R.drawable.ic_circle_check_big, tint = Good, size = 15)
                    Spacer(Modifier.width(9.dp))
                    Text(
                        "The live model is active — a key is built into this app. Leave the field " +
                            "below empty to keep using it, or paste your own to override.",
                        color = Ink, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.height(13.dp))
            // Each keystroke updates the draft and clears saved, so any edit after a save turns
            // the button back to SAVE KEY.
            MonoField(keyDraft, { keyDraft = it; saved = false }, "Groq API key (override, optional)",
                leadingIcon = R.drawable.ic_cpu, secure = true, revealed = showKey, onToggle = { showKey = !showKey },
                placeholder = "gsk_…")
            Spacer(Modifier.height(11.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Saving passes the draft to the view model exactly as typed. Nothing here trims
                // it, checks it for blankness or validates its form, and saved is set right after
                // the call returns.
                PrimaryButton(if (saved) "SAVED" else "SAVE KEY", Modifier.weight(1f),
                    if (saved) R.drawable.ic_check else R.drawable.ic_key) {
                    vm.updateApiKey(keyDraft); saved = true
                }
                // This checks the stored key, not the draft, so REMOVE appears once a non-blank
                // key has been saved. Both buttons have weight 1f, so when REMOVE is absent SAVE
                // KEY takes the whole row.
                if (vm.apiKey.isNotBlank()) {
                    GhostButton("REMOVE", Modifier.weight(1f), danger = true) {
                        // Clearing both the stored key and the draft makes the built-in key banner
                        // above show again when vm.hasBuiltInKey is true.
                        vm.updateApiKey(""); keyDraft = ""; saved = false
                    }
                }
            }
            Spacer(Modifier.height(9.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Ic(R.drawable.ic_shield, tint = Good, size = 14)
                Spacer(Modifier.width(8.dp))
                Text("Stored encrypted on this device. Never leaves except to Groq.",
                    color = InkMuted, style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(22.dp))
        SectionLabel("This device")
        Spacer(Modifier.height(10.dp))
        CasperCard {
            // These rows read android.os.Build each time the card is composed. Model joins
            // manufacturer and model with a space, and Android shows the release name followed by
            // the API level.
            Spec("Model", Build.MANUFACTURER + " " + Build.MODEL)
            Spec("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            Spec("Security patch", Build.VERSION.SECURITY_PATCH)
            // This counts whatever list vm.passkeys holds at composition, so it shows 0 when there
            // are none.
            Spec("Passkeys stored", vm.passkeys.size.toString())
            // With no report this shows an em dash. With a report of score 82 and grade B it reads
            // "82/100 · grade B".
            Spec("Last score", vm.report?.let { "${it.score}/100 · grade ${it.grade}" } ?: "—")
        }

        Spacer(Modifier.height(22.dp))
        SectionLabel("Danger zone")
        Spacer(Modifier.height(10.dp))
        // The first tap only opens the confirmation card below. No view model call happens until
        // ERASE EVERYTHING is pressed.
        if (!confirmWipe) {
            GhostButton("ERASE ALL CASPER DATA", Modifier.fillMaxWidth(), R.drawable.ic_trash_2, danger = true) {
                confirmWipe = true
            }
        } else {
            CasperCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Ic(R.drawable.ic_triangle_alert, tint = Danger, size = 18)
                    Spacer(Modifier.width(10.dp))
                    Text("This cannot be undone", color = Danger, style = MaterialTheme.typography.titleMedium)
                }
                Spacer(Modifier.height(9.dp))
                Text(
                    "Every passkey is destroyed in the Keystore, your account is removed, and all " +
                        "encrypted settings are cleared.",
                    color = InkMuted, style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(13.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    GhostButton("ERASE EVERYTHING", Modifier.weight(1f), danger = true) {
                        // Wiping does not touch the remembered draft or saved flag, so both are
                        // cleared here. Otherwise the field would keep showing the erased key,
                        // the button would still read SAVED, and SAVE KEY could write it back.
                        vm.wipeEverything(); keyDraft = ""; saved = false; confirmWipe = false
                    }
                    // Cancel only closes the card. It leaves the view model and the key draft as
                    // they were.
                    GhostButton("CANCEL", Modifier.weight(1f)) { confirmWipe = false }
                }
            }
        }

        Spacer(Modifier.height(28.dp))
        // The footer is centred as its own full-width column, while the sections above keep the
        // outer column's default start alignment.
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("CASPER CYBERSECURITIES", color = Ink, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            Text("Version 1.0 · Built for Android", color = InkFaint, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            Text("Protecting you from hackers, breachers,", color = InkFaint, style = MaterialTheme.typography.bodySmall)
            Text("and any evil source.", color = Blue, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Lays out one label and value row of the device card. The label takes weight 1f and so fills the
 * spare width, which pushes the unweighted value to the right edge at its natural width. A long
 * value therefore narrows the label, not itself.
 */
@Composable
private fun Spec(k: String, v: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(k, color = InkMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Text(v, color = Ink, style = MaterialTheme.typography.bodySmall)
    }
}
