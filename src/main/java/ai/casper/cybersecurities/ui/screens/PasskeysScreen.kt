/*
 * Renders the passkey screen from the view model's passkey list and biometric-gate flag, and sends
 * create, sign, and delete requests back to the view model. The screen keeps its own state for the
 * create form and one message slot, `toast`. Every action writes its result into that slot,
 * including gate failures reported from a row. Each row keeps its own expanded and delete-confirm
 * state. When the gate is on, expanding a row asks for biometric confirmation before its details
 * and actions appear. Copying writes the public key to the system clipboard.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel
import ai.casper.cybersecurities.R
import ai.casper.cybersecurities.data.Passkey
import ai.casper.cybersecurities.security.BiometricGate
import ai.casper.cybersecurities.ui.CasperCard
import ai.casper.cybersecurities.ui.EmptyState
import ai.casper.cybersecurities.ui.Ic
import ai.casper.cybersecurities.ui.PrimaryButton
import ai.casper.cybersecurities.ui.SectionLabel
import ai.casper.cybersecurities.ui.theme.Blue
import ai.casper.cybersecurities.ui.theme.BlueDeep
import ai.casper.cybersecurities.ui.theme.BlueSoft
import ai.casper.cybersecurities.ui.theme.Danger
import ai.casper.cybersecurities.ui.theme.Good
import ai.casper.cybersecurities.ui.theme.GoodSoft
import ai.casper.cybersecurities.ui.theme.Ink
import ai.casper.cybersecurities.ui.theme.InkFaint
import ai.casper.cybersecurities.ui.theme.InkMuted
import ai.casper.cybersecurities.ui.theme.Line
import ai.casper.cybersecurities.ui.theme.Surface
import ai.casper.cybersecurities.ui.theme.SurfaceAlt
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import java.util.Date
import kotlinx.coroutines.delay

// ============================================================================
// PASSKEYS
// ----------------------------------------------------------------------------
// Lists the stored passkeys, lets the user create a new one, and lets each
// passkey be verified by signing, have its public key copied, or be destroyed.
// ============================================================================

@Composable
fun PasskeysScreen(vm: AppViewModel) {
    // Captured here during composition because `LocalContext.current` cannot be read inside a
    // click lambda; `onCopy` later reuses this value for the clipboard.
    val ctx = LocalContext.current
    // These values are remembered only while the screen stays in composition, so leaving the
    // screen clears the half-filled form and any message.
    var showAdd by remember { mutableStateOf(false) }
    var appName by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    // The single message slot shared by every action, where null hides the message row; a newer
    // message overwrites an older one instead of queueing behind it.
    var toast by remember { mutableStateOf<String?>(null) }

    // The bottom padding comes after `verticalScroll`, so it is part of the scrolled content and
    // appears only once the user reaches the end.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 32.dp)
    ) {
        Spacer(Modifier.height(22.dp))
        Text("Passkeys", color = Ink, style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "A passkey replaces a password with a key pair. The private half is generated inside this phone's secure hardware and can never be read, copied or phished — " +
                "not even by this app.",
            color = InkMuted, style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(18.dp))

        // Stats for the stored passkeys: total, hardware-backed count and curve.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // HARDWARE counts only entries whose `hardwareBacked` is true, so the two numbers
            // differ by the software-held keys: three stored with two backed shows 3 and 2.
            StatBox("${vm.passkeys.size}", "STORED", Modifier.weight(1f))
            StatBox("${vm.passkeys.count { it.hardwareBacked }}", "HARDWARE", Modifier.weight(1f))
            // CURVE is fixed text and is not read from the passkeys; each row's details show its
            // own `pk.curve`.
            StatBox("P-256", "CURVE", Modifier.weight(1f))
        }

        Spacer(Modifier.height(16.dp))

        // Tapping again hides the form but keeps what was typed, because the fields are cleared
        // only after a successful creation.
        PrimaryButton(
            text = "CREATE A PASSKEY",
            modifier = Modifier.fillMaxWidth(),
            iconRes = R.drawable.ic_plus,
            onClick = { showAdd = !showAdd }
        )

        AnimatedVisibility(visible = showAdd) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SurfaceAlt)
                    .padding(16.dp)
            ) {
                Text("NEW PASSKEY", color = InkFaint, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(11.dp))
                Text("FOR WHICH SERVICE", color = InkFaint, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(5.dp))
                CasperInput(appName, { appName = it }, "e.g. service.example")
                Spacer(Modifier.height(12.dp))
                Text("USERNAME", color = InkFaint, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(5.dp))
                CasperInput(username, { username = it }, "you@example.com")
                Spacer(Modifier.height(14.dp))
                // Whitespace-only input counts as blank and keeps the button disabled; accepted
                // input is trimmed, so " a.example " is stored as "a.example".
                PrimaryButton(
                    text = "GENERATE KEY PAIR",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = appName.isNotBlank() && username.isNotBlank(),
                    onClick = {
                        val r = vm.createPasskey(appName.trim(), username.trim())
                        if (r != null) {
                            toast = "Key generated in secure hardware. The private half never leaves this device."
                            appName = ""; username = ""; showAdd = false
                        } else {
                            toast = "Could not generate a key. Check the device's secure-hardware support."
                        }
                    }
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // The empty state and the list are exclusive, so the "Your credentials" label never
        // appears above zero rows.
        if (vm.passkeys.isEmpty()) {
            EmptyState(
                icon = R.drawable.ic_key_round,
                title = "No passkeys yet",
                body = "Create one and Casper will generate a real P-256 key pair inside the Android Keystore."
            )
        } else {
            SectionLabel("Your credentials")
            Spacer(Modifier.height(10.dp))
            // `key(pk.id)` binds each row's remembered `open` and `confirmDelete` to the passkey's
            // id, not its position. Without it, deleting one row would pass its expanded or
            // armed-delete state to the row that slides into its place.
            vm.passkeys.forEach { pk ->
                key(pk.id) {
                    PasskeyRow(
                        pk = pk,
                        gated = vm.biometricGate,
                        onGateFail = { toast = it },
                        onVerify = {
                            val ok = vm.verifyPasskey(pk.id)
                            toast = if (ok) "Signature verified — the private key is alive in secure hardware."
                            else "Could not sign. The key may have been invalidated."
                        },
                        onCopy = { copy(ctx, pk.publicKeyB64); toast = "Public key copied to clipboard." },
                        onDelete = { vm.removePasskey(pk.id); toast = "Passkey destroyed. The private key is gone for good." }
                    )
                    Spacer(Modifier.height(9.dp))
                }
            }
        }

        // The auto-dismiss effect is keyed on the message text, so a different message cancels the
        // pending timer and starts a fresh 4200 ms. Setting identical text again does not restart
        // the timer, because the state does not change. DISMISS clears the slot, which removes
        // both the row and its effect.
        toast?.let { msg ->
            Spacer(Modifier.height(16.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(BlueSoft)
                    .padding(13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Ic(R.drawable.ic_circle_check_big, tint = Blue, size = 17)
                Spacer(Modifier.width(10.dp))
                Text(msg, color = BlueDeep, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                Text(
                    "DISMISS", color = Blue, style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { toast = null }
                        .padding(horizontal = 6.dp, vertical = 3.dp)
                )
            }
            // Auto-dismiss the message after a few seconds.
            LaunchedEffect(msg) { delay(4200); toast = null }
        }
    }
}

@Composable
private fun StatBox(value: String, label: String, modifier: Modifier = Modifier) {
    // The caller passes `Modifier.weight(1f)` for all three boxes, so they split the row equally
    // whatever the length of their values.
    Column(
        modifier
            .clip(RoundedCornerShape(13.dp))
            .background(SurfaceAlt)
            .padding(horizontal = 11.dp, vertical = 13.dp)
    ) {
        // Single line so a long value never wraps.
        Text(
            value,
            color = Ink,
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 1
        )
        Spacer(Modifier.height(2.dp))
        Text(label, color = InkFaint, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

@Composable
private fun PasskeyRow(
    pk: Passkey,
    gated: Boolean,
    onGateFail: (String) -> Unit,
    onVerify: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit
) {
    // Once the first DELETE tap arms `confirmDelete`, nothing here sets it back. It stays armed
    // for the life of the row, including after a collapse and reopen, so the next DELETE tap
    // deletes at once.
    var open by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // `as?` gives null instead of throwing when the context is not a `FragmentActivity`;
    // `toggleOpen` checks for that before prompting.
    val activity = LocalContext.current as? FragmentActivity

    // The biometric gate only guards *opening* a passkey's details, never
    // closing one. Collapsing takes no confirmation — if the prompt is dismissed or
    // fails, the row simply stays collapsed.
    fun toggleOpen() {
        // Three cases. Closed and gated goes through the prompt. Already open collapses at once.
        // Gate off flips freely. For example, with `gated` false, two taps open and then close the
        // row with no prompt.
        if (!open && gated) {
            // Expanding a passkey is gated. If there's no FragmentActivity to
            // host the prompt, FAIL CLOSED — surface the reason instead of
            // silently expanding and disclosing the passkey.
            if (activity == null) {
                onGateFail("Cannot show the biometric prompt here.")
                return
            }
            // `open` is set only in `onSuccess`, so a cancelled or failed prompt leaves the row
            // closed and sends the reason to the screen's message slot.
            BiometricGate.authenticate(
                activity = activity,
                title = "Unlock passkey",
                subtitle = "Confirm it's you to reveal ${pk.appName}",
                onSuccess = { open = true },
                onFailure = { onGateFail(it) }
            )
        } else {
            // Collapsing (or gate is off) — no prompt needed.
            open = !open
        }
    }

    // The whole card header is the toggle target, so a tap anywhere on the row name or icon runs
    // the gate logic.
    CasperCard(onClick = { toggleOpen() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(BlueSoft),
                contentAlignment = Alignment.Center
            ) { Ic(R.drawable.ic_key_round, tint = Blue, size = 18) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(pk.appName, color = Ink, style = MaterialTheme.typography.titleLarge, maxLines = 1)
                Text(pk.username, color = InkMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            if (pk.hardwareBacked) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(GoodSoft)
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                ) { Text("TEE", color = Good, style = MaterialTheme.typography.labelSmall) }
            }
            Spacer(Modifier.width(8.dp))
            // Open shows a down chevron. Closed and gated shows a blue lock, hinting that a prompt
            // will follow. Closed and ungated shows a right chevron.
            Ic(
                if (open) R.drawable.ic_chevron_down
                else if (gated) R.drawable.ic_lock_keyhole else R.drawable.ic_chevron_right,
                tint = if (gated && !open) Blue else InkFaint,
                size = 16
            )
        }

        // The details and the three actions exist only while `open` is true, so with the gate on
        // they can be reached only after a successful prompt.
        AnimatedVisibility(visible = open) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(SurfaceAlt)
                    .padding(14.dp)
            ) {
                MetaRow("Public key", pk.publicKeyB64)
                // `createdAt` goes through `Date(Long)`, so it is epoch milliseconds, formatted in
                // the device's medium date style.
                MetaRow("Created", DateFormat.getMediumDateFormat(LocalContext.current).format(Date(pk.createdAt)))
                // The label is chosen only from `hardwareBacked`, matching the TEE badge in the
                // header.
                MetaRow("Key storage", if (pk.hardwareBacked) "Trusted Execution Environment" else "Android Keystore (software)")
                MetaRow("Curve", pk.curve)
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    ActionButton(
                        text = "SIGN",
                        icon = R.drawable.ic_key_round,
                        modifier = Modifier.weight(1f),
                        onClick = onVerify
                    )
                    ActionButton(
                        text = "COPY PUBLIC KEY",
                        icon = R.drawable.ic_copy,
                        modifier = Modifier.weight(1.6f),
                        onClick = onCopy
                    )
                    // Delete takes two taps: the first only arms the warning below, and the second
                    // calls `onDelete`.
                    ActionButton(
                        text = "DELETE",
                        icon = R.drawable.ic_trash_2,
                        danger = true,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (confirmDelete) onDelete() else confirmDelete = true
                        }
                    )
                }
                if (confirmDelete) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "This destroys the key in the Keystore. It cannot be undone, even by you. Tap DELETE again to confirm.",
                        color = Danger, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
fun MetaRow(k: String, v: String) {
    // The label column is a fixed 96 dp and the value takes the rest, so a long Base64 public key
    // wraps over several lines instead of being cut off.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(k, color = InkFaint, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(96.dp))
        Text(v, color = Ink, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}

/**
 * `setPrimaryClip` replaces whatever is on the clipboard. The text "Casper public key" is the
 * clip's label, not its content.
 */
private fun copy(ctx: Context, text: String) {
    // The plain `as` cast throws if the service lookup returns something that is not a
    // `ClipboardManager`.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Casper public key", text))
}

/** Bordered button with its icon above its word, small enough that three fit across; red when [danger]. */
@Composable
private fun ActionButton(
    text: String,
    icon: Int,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    // The same colour tints both the icon and the word; a danger button also gets its border from
    // `Danger` at 40% alpha instead of `Line`.
    val fg = if (danger) Danger else Ink
    val shape = RoundedCornerShape(12.dp)
    // `clickable` sits after `clip`, so the ripple stays inside the rounded shape. The inner
    // padding comes after `clickable`, so the padded area is also tappable.
    Column(
        modifier
            .clip(shape)
            .background(Surface)
            .border(1.dp, if (danger) Danger.copy(alpha = 0.4f) else Line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Ic(icon, tint = fg, size = 16)
        Spacer(Modifier.height(5.dp))
        // One line only, so a label such as "COPY PUBLIC KEY" is clipped rather than wrapped when
        // the width is tight; it gets weight 1.6 against 1 for the others to leave it more room.
        Text(text, color = fg, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}
