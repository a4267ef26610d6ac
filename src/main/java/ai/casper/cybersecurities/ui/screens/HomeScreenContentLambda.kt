package ai.casper.cybersecurities.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of homeScreenContent so the same call can be replayed later with a new
 * composer and changed value.
 */
class HomeScreenContentLambda(
    val labelRes: Int,
    val title: String,
    val subtitle: String,
    val modifier: Modifier,
    val onClick: () -> Unit,
    val flags: Int,
    val otherFlags: Int,
) : Function2<Composer?, Int?, Any?> {
    override fun invoke(composer: Composer?, changed: Int?): Any? =
        homeScreenContent(
            labelRes = labelRes,
            title = title,
            subtitle = subtitle,
            modifier = modifier,
            onClick = onClick,
            flags = flags,
            otherFlags = otherFlags,
            composer = composer,
            changed = changed
        )
}
