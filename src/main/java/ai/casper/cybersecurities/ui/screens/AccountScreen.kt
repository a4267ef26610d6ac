/*
 * Renders the account tab as one of two panes, chosen by whether the view model currently holds a
 * signed-in account. The sign-in pane keeps its form fields, mode flag and error text in local
 * remembered state and hands credentials to the view model. Whatever string the view model returns
 * is shown as the error banner. The profile pane only reads account, report and passkey data from
 * the view model, and calls it to sign out or delete. Because the switch is driven by
 * `vm.account`, a change to that value after sign-in, sign-out or deletion moves the screen to the
 * other pane.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel
import ai.casper.cybersecurities.R
import ai.casper.cybersecurities.data.AccountManager
import ai.casper.cybersecurities.ui.Hairline
import ai.casper.cybersecurities.ui.Ic
import ai.casper.cybersecurities.ui.CasperCard
import ai.casper.cybersecurities.ui.GhostButton
import ai.casper.cybersecurities.ui.MonoField
import ai.casper.cybersecurities.ui.PrimaryButton
import ai.casper.cybersecurities.ui.SectionLabel
import ai.casper.cybersecurities.ui.theme.*

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ═════════════════════════════════════════════════════════════════════════
//  ACCOUNT — sign up / sign in, profile
// ═════════════════════════════════════════════════════════════════════════
@Composable
fun AccountScreen(vm: AppViewModel) {
    // Recomposition re-runs this check, so the view model changing `account` is what moves the
    // user between the two panes.
    if (vm.account == null) AuthPane(vm) else ProfilePane(vm)
}

// ── Sign up / sign in ──────────────────────────────────────────────────
@Composable
private fun AuthPane(vm: AppViewModel) {
    // Default to "create" only when there's genuinely no account on the device.
    var creating by remember { mutableStateOf(!vm.accountExists) }
    // Form state lives only in this composition; it is lost when the pane leaves composition, for
    // example once an account is set.
    var name  by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pw    by remember { mutableStateOf("") }
    var reveal by remember { mutableStateOf(false) }
    // Holds the message from the last create or sign-in attempt; every field edit and every mode
    // toggle sets it back to null so a stale message does not linger.
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed from the password on every recomposition, so the meter follows each keystroke;
    // the first value drives the bar count and colour, the second is shown as the label.
    val (strength, strengthLabel) = AccountManager.strength(pw)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 32.dp)
    ) {
        Spacer(Modifier.height(28.dp))
        Box(
            Modifier
                .size(58.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(Blue, BlueDeep))),
            contentAlignment = Alignment.Center
        ) {
            Ic(R.drawable.ic_circle_user_round, tint = Surface, size = 27)
        }
        Spacer(Modifier.height(18.dp))
        Text(if (creating) "Create your account" else "Welcome back",
            color = Ink, style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            if (creating)
                "Your account lives on this device only. Casper stores a PBKDF2 hash of your password — never the password itself — inside encrypted storage."
            else
                "Sign in to unlock your passkeys and security history.",
            color = InkMuted, style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(24.dp))
        // The name field is shown only in create mode; its text stays in state after switching to
        // sign-in but is not passed to `signIn`.
        if (creating) {
            MonoField(name, { name = it; error = null }, "Full name",
                leadingIcon = R.drawable.ic_user)
            Spacer(Modifier.height(11.dp))
        }
        MonoField(email, { email = it; error = null }, "Email",
            leadingIcon = R.drawable.ic_mail, keyboardType = KeyboardType.Email,
            placeholder = "you@example.com")
        Spacer(Modifier.height(11.dp))
        MonoField(pw, { pw = it; error = null }, "Password",
            leadingIcon = R.drawable.ic_lock_keyhole, secure = true,
            revealed = reveal, onToggle = { reveal = !reveal })

        // The meter appears only while creating an account and only once at least one password
        // character has been typed.
        AnimatedVisibility(creating && pw.isNotEmpty()) {
            Column {
                Spacer(Modifier.height(11.dp))
                // Scores 0 and 1 share the danger colour, 2 is a warning, and anything from 3 up
                // counts as good.
                val tone = when (strength) { 0, 1 -> Danger; 2 -> Warn; else -> Good }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top) {
                    // Bar i is filled when i is below the score, so a score of 2 fills bars 0 and
                    // 1 in the warning colour and leaves bars 2 and 3 as faint line-coloured
                    // tracks.
                    repeat(4) { i ->
                        val filled = i < strength
                        // The animated alpha eases between 1 and 0.25 over 220 ms; the label
                        // includes the index so each bar gets its own animation state.
                        val w by animateFloatAsState(if (filled) 1f else 0.25f,
                            tween(220), label = "bar$i")
                        // Only unfilled bars use the animated alpha; filled bars are painted in
                        // the solid tone.
                        Box(
                            Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp))
                                .background(if (filled) tone else Line.copy(alpha = w))
                        )
                    }
                }
                Spacer(Modifier.height(7.dp))
                Text(strengthLabel, color = tone, style = MaterialTheme.typography.bodySmall)
            }
        }

        // The banner and its leading spacer exist only while an error string is set, so the layout
        // below shifts down when one appears.
        error?.let {
            Spacer(Modifier.height(13.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
                    .background(DangerSoft).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Ic(R.drawable.ic_circle_alert, tint = Danger, size = 16)
                Spacer(Modifier.width(9.dp))
                Text(it, color = Danger, style = MaterialTheme.typography.bodySmall)
            }
        }

        Spacer(Modifier.height(20.dp))
        // The click stores the view model's return value as the error; a null result shows no
        // banner, and a non-null string appears in the red banner above.
        PrimaryButton(
            text = if (creating) "CREATE ACCOUNT" else "SIGN IN",
            modifier = Modifier.fillMaxWidth(),
            iconRes = if (creating) R.drawable.ic_user_plus else R.drawable.ic_arrow_right,
            onClick = {
                error = if (creating) vm.createAccount(name, email, pw)
                        else vm.signIn(email, pw)
            }
        )
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top) {
            Text(if (creating) "Already have an account? " else "No account yet? ",
                color = InkMuted, style = MaterialTheme.typography.bodySmall)
            // Flipping the mode also clears the error, so a sign-in failure is not carried into
            // the create form or the other way round.
            Text(
                if (creating) "Sign in" else "Create one",
                color = Blue, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable { creating = !creating; error = null }
            )
        }
        Spacer(Modifier.height(28.dp))
        CasperCard {
            Row(verticalAlignment = Alignment.Top) {
                Ic(R.drawable.ic_shield_check, tint = Blue, size = 18)
                Spacer(Modifier.width(11.dp))
                Text(
                    "No telemetry. Casper never uploads account details, passkeys, or scan history to a server.",
                    color = InkMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// ── Profile / settings ─────────────────────────────────────────────────
@Composable
private fun ProfilePane(vm: AppViewModel) {
    // Reads the account again instead of trusting the caller's check, and renders nothing if it
    // has already become null.
    val account = vm.account ?: return
    var confirmDelete by remember { mutableStateOf(false) }
    // The report may be null, so each stat that uses it has its own fallback.
    val report = vm.report

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 32.dp)
    ) {
        Spacer(Modifier.height(26.dp))

        // Profile header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(62.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Blue, BlueDeep))),
                contentAlignment = Alignment.Center
            ) {
                // Takes the first character of up to two space-separated words, skipping empty
                // pieces from repeated spaces; "ada  lovelace" yields "AL", and a blank name
                // yields no characters and falls back to "C".
                val initials = account.name.trim().split(" ")
                    .mapNotNull { it.firstOrNull() }.take(2).joinToString("")
                    .uppercase().ifEmpty { "C" }
                Text(initials, color = Surface, style = MaterialTheme.typography.headlineLarge)
            }
            Spacer(Modifier.width(15.dp))
            Column(Modifier.weight(1f)) {
                Text(account.name, color = Ink, style = MaterialTheme.typography.headlineSmall)
                Text(account.email, color = InkMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(5.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(6.dp)).background(BlueSoft)
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text("PROTECTED BY CASPER", color = Blue,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // Quick stats
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Without a report the score shows a dash and the risk count shows 0, while the
            // passkey count always comes from the view model's list.
            Metric(report?.score?.toString() ?: "—", "SCORE", Modifier.weight(1f))
            Metric(vm.passkeys.size.toString(), "PASSKEYS", Modifier.weight(1f))
            Metric((report?.risks?.size ?: 0).toString(), "OPEN RISKS", Modifier.weight(1f))
        }

        Spacer(Modifier.height(22.dp))
        SectionLabel("Account")
        Spacer(Modifier.height(10.dp))
        CasperCard {
            InfoRow(R.drawable.ic_mail, "Email", account.email)
            Spacer(Modifier.height(4.dp)); Hairline(); Spacer(Modifier.height(4.dp))
            // `createdAt` is read as epoch milliseconds and shown as the day number, full month
            // name and four-digit year in the device's default locale; the formatter is built
            // again on each recomposition.
            InfoRow(R.drawable.ic_clock, "Member since",
                SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
                    .format(Date(account.createdAt)))
            Spacer(Modifier.height(4.dp)); Hairline(); Spacer(Modifier.height(4.dp))
            InfoRow(R.drawable.ic_database, "Data location", "This device only")
        }

        Spacer(Modifier.height(22.dp))
        // Sign-out only calls the view model; this pane is swapped out when that leaves `account`
        // null.
        GhostButton("SIGN OUT", Modifier.fillMaxWidth(),
            iconRes = R.drawable.ic_log_out) { vm.signOut() }
        Spacer(Modifier.height(10.dp))

        // Delete account
        if (!confirmDelete) {
            // Deletion takes two taps: this button only switches the local flag so the
            // confirmation card replaces it.
            GhostButton("DELETE ACCOUNT", Modifier.fillMaxWidth(),
                iconRes = R.drawable.ic_trash_2, danger = true) { confirmDelete = true }
        } else {
            // The card explains the effect of deleting and offers the confirm and cancel actions
            // side by side at equal width.
            CasperCard {
                Text("This erases your account from this device permanently. " +
                        "Your passkeys stay unless you wipe them from Settings.",
                    color = InkMuted, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Resets the flag after deleting, so the first-step button is back in place if
                    // this pane is still shown.
                    GhostButton("DELETE", Modifier.weight(1f), danger = true) {
                        vm.deleteAccount(); confirmDelete = false
                    }
                    GhostButton("CANCEL", Modifier.weight(1f)) { confirmDelete = false }
                }
            }
        }
    }
}

/**
 * value is shown large above its label. The label is kept to one line so the three equal-width
 * tiles stay the same height.
 */
@Composable
private fun Metric(value: String, label: String, modifier: Modifier = Modifier) {
    // The caller's modifier, which carries the equal weight from the stats row, is applied first;
    // clipping comes before the background so the fill takes the rounded corners.
    Column(
        modifier
            .clip(RoundedCornerShape(13.dp)).background(SurfaceAlt).padding(14.dp)
    ) {
        Text(value, color = Ink, style = MaterialTheme.typography.headlineLarge)
        Text(label, color = InkFaint, style = MaterialTheme.typography.labelSmall,
            maxLines = 1)
    }
}

/**
 * Lays out one label-value line inside the account card: a muted icon, then the label, then the
 * value in the primary ink colour.
 */
@Composable
private fun InfoRow(icon: Int, k: String, v: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Ic(icon, tint = InkMuted, size = 16)
        Spacer(Modifier.width(11.dp))
        // The label takes all leftover width, which pushes the value against the right edge of the
        // row.
        Text(k, color = InkMuted, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f))
        Text(v, color = Ink, style = MaterialTheme.typography.bodySmall)
    }
}
