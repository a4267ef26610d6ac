/*
 * Draws the home dashboard entirely from what AppViewModel holds (report, scanning, alerts,
 * passkeys, account) at composition time, and its only local state is each finding row's expanded
 * flag. From top to bottom it shows a fixed hero text, an optional critical banner, and a dial
 * that switches between a scanning pulse, an idle placeholder and the score. Below that come a
 * status card, the scan button, four quick-action tiles and the sorted list of findings. The
 * button calls vm.runScan, and the tiles hand a Tab to the go callback so navigation stays with
 * the caller. timeAgo turns a report's scannedAt timestamp into the short relative label used in
 * the status card.
 */
package ai.casper.cybersecurities.ui.screens

import ai.casper.cybersecurities.AppViewModel
import ai.casper.cybersecurities.R
import ai.casper.cybersecurities.security.Check
import ai.casper.cybersecurities.security.Severity
import ai.casper.cybersecurities.ui.Ic
import ai.casper.cybersecurities.ui.PrimaryButton
import ai.casper.cybersecurities.ui.ScoreDial
import ai.casper.cybersecurities.ui.SectionLabel
import ai.casper.cybersecurities.ui.CasperCard
import ai.casper.cybersecurities.ui.Tab
import ai.casper.cybersecurities.ui.theme.Blue
import ai.casper.cybersecurities.ui.theme.BlueSoft
import ai.casper.cybersecurities.ui.theme.Danger
import ai.casper.cybersecurities.ui.theme.DangerSoft
import ai.casper.cybersecurities.ui.theme.Good
import ai.casper.cybersecurities.ui.theme.GoodSoft
import ai.casper.cybersecurities.ui.theme.GeistMono
import ai.casper.cybersecurities.ui.theme.Ink
import ai.casper.cybersecurities.ui.theme.InkFaint
import ai.casper.cybersecurities.ui.theme.InkMuted
import ai.casper.cybersecurities.ui.theme.Surface
import ai.casper.cybersecurities.ui.theme.SurfaceAlt
import ai.casper.cybersecurities.ui.theme.Warn
import ai.casper.cybersecurities.ui.theme.WarnSoft

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HomeScreen(vm: AppViewModel, go: (Tab) -> Unit) {
    // Copying vm.report into a local val lets Kotlin smart-cast it after the null checks below,
    // such as report.score in the dial's else branch and report.risks in the tone whens.
    val report = vm.report

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 32.dp),
    ) {
        Spacer(Modifier.height(22.dp))

        // ── Hero ──────────────────────────────────────────────────────────────
        Text(
            "Cybersecurity", color = Ink, fontFamily = GeistMono,
            fontWeight = FontWeight.Bold, fontSize = 32.sp,
            letterSpacing = (-1.4).sp, lineHeight = 37.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "at another ", color = Ink, fontFamily = GeistMono,
                fontWeight = FontWeight.Bold, fontSize = 32.sp,
                letterSpacing = (-1.4).sp, lineHeight = 37.sp,
            )
            Text(
                "level", color = Blue, fontFamily = GeistMono,
                fontWeight = FontWeight.Bold, fontSize = 32.sp,
                letterSpacing = (-1.4).sp, lineHeight = 37.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "Casper Cybersecurities acts as your personal agent — protecting you from hackers, " +
                "breachers, and any evil source. It reads this device for real weaknesses, checks " +
                "your credentials against the world's known leaks, and stands guard while you get " +
                "on with your day.",
            color = InkMuted, style = MaterialTheme.typography.bodyMedium,
        )

        // Critical alert banner (when alerts on)
        if (vm.alerts && !report?.risks.isNullOrEmpty()) {
            Spacer(Modifier.height(18.dp))
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Danger)
                    .padding(horizontal = 13.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ic(R.drawable.ic_shield_alert, null, Surface, 17)
                Spacer(Modifier.width(10.dp))
                // The !! and first() cannot fail here, because the enclosing condition only passes
                // when report is non-null and its risks list has at least one entry; only the
                // first risk's title is shown, whatever the count.
                Text(
                    "CRITICAL · ${report!!.risks.first().title.uppercase()}",
                    color = Surface, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // ── Score dial ────────────────────────────────────────────────────────
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Branch order matters: scanning is tested first, so during a rescan the pulse
            // replaces the previous score even though report still holds the old result.
            when {
                vm.scanning    -> ScanPulse()
                report == null -> IdleDial()
                else           -> ScoreDial(score = report.score, grade = report.grade)
            }
        }

        Spacer(Modifier.height(18.dp))

        // ── Status summary card ───────────────────────────────────────────────
        val tone = when {
            report == null            -> InkMuted
            report.risks.isNotEmpty() -> Danger
            report.warnings.isNotEmpty() -> Warn
            else                      -> Good
        }
        val toneSoft = when {
            report == null            -> SurfaceAlt
            report.risks.isNotEmpty() -> DangerSoft
            report.warnings.isNotEmpty() -> WarnSoft
            else                      -> GoodSoft
        }
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(toneSoft)
                .border(1.dp, tone.copy(alpha = 0.22f), RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Ic(
                when {
                    report == null              -> R.drawable.ic_radar
                    report.risks.isNotEmpty()   -> R.drawable.ic_shield_alert
                    report.warnings.isNotEmpty() -> R.drawable.ic_triangle_alert
                    else                        -> R.drawable.ic_shield_check
                },
                null, tone, 20,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // While scanning, the fixed text overrides the headline, but tone and icon still
                // come from the previous report if one exists. With no report and no scan the card
                // reads "Standing by" in InkMuted.
                Text(
                    if (vm.scanning) "Scanning this device…"
                    else report?.headline ?: "Standing by",
                    color = tone, style = MaterialTheme.typography.titleMedium,
                )
                // During a rescan this line still describes the previous report, giving its age
                // and the number of checks it ran.
                if (report != null) {
                    Text(
                        "Last scan ${timeAgo(report.scannedAt)} · ${report.checks.size} checks run",
                        color = InkMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // enabled is tied to vm.scanning, so this button cannot call runScan again until scanning
        // turns false.
        PrimaryButton(
            if (vm.scanning) "SCANNING…" else "RUN FULL SCAN",
            Modifier.fillMaxWidth(),
            R.drawable.ic_scan_line,
            enabled = !vm.scanning,
            onClick = { vm.runScan() },
        )

        Spacer(Modifier.height(26.dp))

        // ── Quick actions ─────────────────────────────────────────────────────
        SectionLabel("Quick actions")
        Spacer(Modifier.height(10.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The subtitle is just the size of vm.passkeys, e.g. "3 stored"; the Ask Casper
            // subtitle is fixed text and does not reflect any state.
            ActionTile(R.drawable.ic_key_round, "Passkeys", "${vm.passkeys.size} stored", Modifier.weight(1f)) { go(Tab.KEYS) }
            ActionTile(R.drawable.ic_lock, "Ask Casper", "Agent online", Modifier.weight(1f)) { go(Tab.AGENT) }
        }
        Spacer(Modifier.height(10.dp))

        // A null account falls back to the "Not signed in" label on the Profile tile.
        val accountName = vm.account?.name ?: "Not signed in"
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            ActionTile(R.drawable.ic_circle_user_round, "Profile", accountName, Modifier.weight(1f)) { go(Tab.ACCOUNT) }
            ActionTile(R.drawable.ic_settings, "Settings", "Customise", Modifier.weight(1f)) { go(Tab.SETTINGS) }
        }

        // ── Live findings ──────────────────────────────────────────────────────
        Spacer(Modifier.height(26.dp))
        // visible only animates the block in and out and does not smart-cast report, so the code
        // inside still treats it as nullable and falls back to 0 or skips the list.
        AnimatedVisibility(visible = report != null) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel("Live findings", Modifier.weight(1f))
                    // Only GOOD checks count as passing; WARN and RISK both count against it, so 7
                    // checks with 5 GOOD read "5/7 PASSING".
                    val passing = report?.checks?.count { it.severity == Severity.GOOD } ?: 0
                    Text(
                        "$passing/${report?.checks?.size ?: 0} PASSING",
                        color = InkFaint, style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Risks first, then warnings, then passes. sortedWith is stable, so checks of equal
                // severity keep their report order.
                report?.checks?.sortedWith(SeverityComparator())?.forEach { c ->
                    key(c.id) {
                        // Because each row is composed inside key(c.id), its remembered expanded
                        // state follows the check by id when re-sorting or a new report changes
                        // its position.
                        CheckRow(c)
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        Text(
            "All checks run locally on this device. Nothing about your phone is uploaded.",
            color = InkFaint, style = MaterialTheme.typography.bodySmall,
        )
    }
}

// ── Sub-components ────────────────────────────────────────────────────────────

@Composable
private fun IdleDial() {
    // The fixed 190.dp size matches ScanPulse's outer box, so switching between idle, scanning and
    // score states keeps the dial area steady.
    Column(
        Modifier.size(190.dp),
        Arrangement.Center,
        Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(84.dp).clip(CircleShape).background(SurfaceAlt),
            contentAlignment = Alignment.Center,
        ) { Ic(R.drawable.ic_radar, null, InkFaint, 34) }
        Spacer(Modifier.height(14.dp))
        Text("NOT YET SCANNED", color = InkFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Run a scan to see your score",
            color = InkMuted, style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ScanPulse() {
    // One transition drives alpha from 0.35 to 1 over 850 ms and then back again, so a full pulse
    // takes 1700 ms and repeats while scanning stays true.
    val t = rememberInfiniteTransition("pulse")
    val a by t.animateFloat(
        0.35f, 1f,
        infiniteRepeatable(tween(850, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "alpha",
    )
    Box(Modifier.size(190.dp), contentAlignment = Alignment.Center) {
        // The same animated alpha tints both the gradient disc and the radar icon, so they
        // brighten and dim together; the label text stays at full Blue.
        Box(
            Modifier.size(150.dp).clip(CircleShape)
                .background(Brush.radialGradient(listOf(BlueSoft.copy(alpha = a), Surface)))
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Ic(R.drawable.ic_radar, null, Blue.copy(alpha = a), 44)
            Spacer(Modifier.height(12.dp))
            Text("READING DEVICE", color = Blue, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun ActionTile(icon: Int, title: String, sub: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    CasperCard(modifier = modifier, onClick = onClick) {
        Ic(icon, null, Blue, 21)
        Spacer(Modifier.height(11.dp))
        Text(title, color = Ink, style = MaterialTheme.typography.titleLarge)
        // maxLines = 1 keeps the subtitle to a single line, so a long account name cannot make one
        // tile taller than its neighbour in the row.
        Text(sub, color = InkMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

@Composable
private fun CheckRow(c: Check) {
    // Starts collapsed each time a row first enters composition; tapping anywhere on the card
    // toggles it.
    var open by remember { mutableStateOf(false) }
    // These when expressions have no else branch, so adding a Severity value stops them compiling
    // until it is given a colour and a label here.
    val tone = when (c.severity) { Severity.GOOD -> Good; Severity.WARN -> Warn; Severity.RISK -> Danger }
    CasperCard(onClick = { open = !open }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(tone))
            Spacer(Modifier.width(12.dp))
            Text(c.title, color = Ink, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Text(
                when (c.severity) { Severity.GOOD -> "PASS"; Severity.WARN -> "WARN"; Severity.RISK -> "RISK" },
                color = tone, style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(8.dp))
            // The chevron points down while open and right while closed, mirroring the detail
            // section's visibility below.
            Ic(if (open) R.drawable.ic_chevron_down else R.drawable.ic_chevron_right, null, InkFaint, 16)
        }
        // The details are composed only while open is true, and they animate in and out with it.
        AnimatedVisibility(visible = open) { CheckRowDetail(c) }
    }
}

fun timeAgo(ts: Long): String {
    // d is the elapsed time in milliseconds. A timestamp in the future gives a negative d, which
    // falls into the "just now" branch.
    val d = System.currentTimeMillis() - ts
    return when {
        // The thresholds are one minute, one hour and one day in milliseconds. Integer division
        // truncates, so d = 150_000 gives "2 min ago" and d = 7_199_999 gives "1 h ago".
        d < 60_000L     -> "just now"
        d < 3_600_000L  -> "${d / 60_000} min ago"
        // Anything a day old or more switches to an absolute day-and-month date in the device's
        // default locale, with no year shown.
        d < 86_400_000L -> "${d / 3_600_000} h ago"
        else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ts))
    }
}
