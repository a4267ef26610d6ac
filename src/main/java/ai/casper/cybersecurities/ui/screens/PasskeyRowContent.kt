/*
 * Renders the expanded detail section for one passkey: when it was created, a fixed signature
 * algorithm label, where its private key is held, and its base64 public key, followed by action
 * buttons. The class only holds the passkey and the callbacks it was given. `Content` reads that
 * data and wires the buttons to those callbacks. The delete confirmation flag lives in a
 * caller-owned `MutableState`, so its value outlives this object and the caller can see or reset
 * it.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.R
import ai.casper.cybersecurities.data.Passkey
import ai.casper.cybersecurities.ui.GhostButton
import ai.casper.cybersecurities.ui.Hairline
import ai.casper.cybersecurities.ui.theme.InkFaint
import ai.casper.cybersecurities.ui.theme.InkMuted
import ai.casper.cybersecurities.ui.theme.SurfaceAlt
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All constructor values are stored and read only by `Content`. `confirmDeleteState` is written
 * here but created by the caller, who owns its lifetime.
 */
class PasskeyRowContent(
    private val passkey: Passkey,
    private val onVerify: () -> Unit,
    private val onCopy: () -> Unit,
    private val confirmDeleteState: MutableState<Boolean>,
    private val onDelete: () -> Unit,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column {
            Spacer(Modifier.height(12.dp))
            Hairline()
            Spacer(Modifier.height(12.dp))
            // `createdAt` is passed to `Date(long)` and so is taken as epoch milliseconds. The
            // output uses a 24-hour clock and a month abbreviation in the device's default locale.
            // The formatter is rebuilt on each recomposition.
            val created = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())
                .format(Date(passkey.createdAt))
            MetaRow("Created", created)
            // This label is constant text and is not read from the passkey.
            MetaRow("Algorithm", "ECDSA P-256 / SHA-256")
            MetaRow(
                "Private key",
                if (passkey.hardwareBacked) "Sealed in secure hardware"
                else "Android Keystore (software)",
            )

            Spacer(Modifier.height(8.dp))
            Text("PUBLIC KEY", color = InkFaint, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(5.dp))
            // Long keys are cut off after three lines, so the full value is not shown here.
            Text(
                text = passkey.publicKeyB64,
                style = MaterialTheme.typography.bodySmall,
                color = InkMuted,
                maxLines = 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .background(SurfaceAlt)
                    .padding(10.dp),
            )

            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Equal `weight(1f)` on both buttons splits the row width evenly between them.
                GhostButton("VERIFY", Modifier.weight(1f), iconRes = R.drawable.ic_check, onClick = onVerify)
                GhostButton("COPY", Modifier.weight(1f), iconRes = R.drawable.ic_copy, onClick = onCopy)
            }
            Spacer(Modifier.height(8.dp))
            // Deleting takes two steps: the first tap asks for confirmation.
            if (!confirmDeleteState.value) {
                GhostButton(
                    "DELETE",
                    Modifier.fillMaxWidth(),
                    iconRes = R.drawable.ic_trash_2,
                    danger = true,
                    onClick = { confirmDeleteState.value = true },
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GhostButton(
                        "CONFIRM DELETE",
                        Modifier.weight(1f),
                        danger = true,
                        onClick = onDelete,
                    )
                    GhostButton(
                        "KEEP",
                        Modifier.weight(1f),
                        onClick = { confirmDeleteState.value = false },
                    )
                }
            }
        }
    }
}
