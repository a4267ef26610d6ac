/*
 * Draws the app's top bar: a brand header with a connection status readout, then a row of tab
 * items, closed off by Hairline. TopNav keeps no state of its own. The caller owns the active tab
 * and the online flag, and a tap only reports the chosen Tab through onSelect, so the highlight
 * moves only once the caller passes the new tab back as active. Each NavItem derives its look from
 * the selected flag alone and animates the change, tinting icon and label together and springing
 * an underline open or shut.
 */
package ai.casper.cybersecurities.ui

import ai.casper.cybersecurities.R
import ai.casper.cybersecurities.ui.theme.Blue
import ai.casper.cybersecurities.ui.theme.BlueDeep
import ai.casper.cybersecurities.ui.theme.BlueSoft
import ai.casper.cybersecurities.ui.theme.Good
import ai.casper.cybersecurities.ui.theme.Ink
import ai.casper.cybersecurities.ui.theme.InkFaint
import ai.casper.cybersecurities.ui.theme.Surface
import ai.casper.cybersecurities.ui.theme.GeistMono
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TopNav(
    active: Tab,
    onSelect: (Tab) -> Unit,
    online: Boolean,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so its own size or padding wraps this
    // full-width Surface background, which spans both the header and the tab strip.
    Column(modifier = modifier.fillMaxWidth().background(Surface)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(Brush.linearGradient(listOf(Blue, BlueDeep))),
                contentAlignment = Alignment.Center,
            ) {
                Ic(R.drawable.ic_shield_check, tint = Surface, size = 17)
            }
            Spacer(Modifier.width(11.dp))
            // Weight 1f lets the wordmark column take all spare width, which pushes the status
            // readout to the right end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "CASPER",
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = GeistMono,
                    letterSpacing = 2.4.sp,
                )
                Text(
                    "CYBERSECURITIES",
                    color = Blue,
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = GeistMono,
                    letterSpacing = 3.2.sp,
                )
            }
            // Dot and label share one choice: online gives Good with PROTECTED, otherwise InkFaint
            // with OFFLINE.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(6.dp).clip(CircleShape)
                        .background(if (online) Good else InkFaint),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (online) "PROTECTED" else "OFFLINE",
                    color = if (online) Good else InkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        ) {
            // One item per Tab.entries value in declaration order, each weighted 1f so the tabs
            // split the width equally. Selection is an equality test against active, so exactly
            // one item is highlighted when active is one of the entries.
            Tab.entries.forEach { t ->
                NavItem(
                    tab = t,
                    selected = t == active,
                    onClick = { onSelect(t) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Hairline()
    }
}

@Composable
private fun NavItem(tab: Tab, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Icon and label both read this tint, so they fade between Blue and InkFaint together whenever
    // selected flips.
    val tint by animateColorAsState(if (selected) Blue else InkFaint, label = "tint")
    // A damping ratio of 0.65 is below 1, so the underline springs slightly past 26dp before
    // settling when a tab becomes selected, and springs back to 0dp when it loses selection.
    val barW by animateDpAsState(
        if (selected) 26.dp else 0.dp,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 420f),
        label = "bar",
    )
    // Remembered so the same interaction source survives recompositions of this item.
    val interaction = remember { MutableInteractionSource() }
    // Selectable with a null indication draws no ripple on tap. It still routes taps to onClick
    // and exposes the selected state to accessibility services.
    Column(
        modifier = modifier
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            )
            .padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The selected tab gets a BlueSoft pill behind its icon. Others use Surface, the bar's own
        // color, so no pill shows on them.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(if (selected) BlueSoft else Surface)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) { Ic(tab.icon, tint = tint, size = 20) }
        Spacer(Modifier.height(4.dp))
        Text(tab.label, color = tint, style = MaterialTheme.typography.labelSmall)
        // The underline keeps its fixed 2dp height even when its width is 0dp, so every item stays
        // the same height as selection moves.
        Spacer(Modifier.height(5.dp))
        // animated underline beneath the active item
        Box(
            modifier = Modifier
                .width(barW)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(Blue),
        )
    }
}
