/*
 * Draws the expanded body of a check row. CheckRowDetail wraps a Check in CheckRowContent and
 * calls Content from inside the AnimatedVisibility. Content stacks the detail text and, only when
 * the check has a fix, adds a tinted fix box below it.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.R
import ai.casper.cybersecurities.security.Check
import ai.casper.cybersecurities.ui.Ic
import ai.casper.cybersecurities.ui.theme.Blue
import ai.casper.cybersecurities.ui.theme.BlueDeep
import ai.casper.cybersecurities.ui.theme.BlueSoft
import ai.casper.cybersecurities.ui.theme.InkMuted
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The expanded part of a check row, shown inside its AnimatedVisibility. */
@Composable
fun AnimatedVisibilityScope.CheckRowDetail(c: Check) = CheckRowContent(c).Content(this)

// Expanded part of a check row: the detail text and, when available, the suggested fix.
private class CheckRowContent(private val check: Check) {
    @Composable
    fun Content(scope: AnimatedVisibilityScope) {
        Column {
            // This leading 10 dp gap comes before the detail text, since the Column adds no
            // padding of its own.
            Spacer(Modifier.height(10.dp))
            Text(
                check.detail,
                color = InkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null fix skips both the spacer and the box, so the row ends right after the detail
            // text.
            check.fix?.let {
                Spacer(Modifier.height(10.dp))
                // Clip comes before background so the BlueSoft fill follows the 10 dp rounded
                // corners, and padding comes last so the 11 dp inset stays inside the fill.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(BlueSoft)
                        .padding(11.dp),
                ) {
                    Ic(R.drawable.ic_arrow_right, tint = Blue, size = 15)
                    Spacer(Modifier.width(9.dp))
                    // Here it is the fix string, which is non-null inside let.
                    Text(
                        it, color = BlueDeep, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
