package ai.casper.cybersecurities.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Light colour scheme built from the app palette; unset roles keep the Material defaults.
 */
private val Scheme: ColorScheme = lightColorScheme(
    // Brand
    primary              = Blue,
    onPrimary            = Surface,
    primaryContainer     = BlueSoft,
    onPrimaryContainer   = BlueDeep,
    secondary            = Ink,
    onSecondary          = Surface,

    // Surfaces are white; ink is black.
    background           = Surface,
    onBackground         = Ink,
    surface              = Surface,
    onSurface            = Ink,
    surfaceVariant       = SurfaceAlt,
    onSurfaceVariant     = InkMuted,

    // Errors use the danger red.
    error                = Danger,
    onError              = Surface,
    errorContainer       = DangerSoft,
    onErrorContainer     = Danger,

    outline              = Line,
    outlineVariant       = Line,
)

/**
 * Always applies the light scheme; nothing here switches on the system dark setting.
 */
@Composable
fun CasperTheme(content: @Composable () -> Unit) {
    // Shapes are not passed, so Material's default shapes apply. Content reads these colours and
    // styles through MaterialTheme.
    MaterialTheme(colorScheme = Scheme, typography = AppTypography, content = content)
}
