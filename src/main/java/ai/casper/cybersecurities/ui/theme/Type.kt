/*
 * Defines the app's text styles in one monospaced family with four bundled weights and builds a
 * Material Typography from them that CasperTheme installs. Each listed role comes from the private
 * mono helper, which turns size, weight, tracking and line height, all in sp, into a TextStyle
 * using GeistMono.
 */
package ai.casper.cybersecurities.ui.theme

import ai.casper.cybersecurities.R
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Geist Mono, bundled as res/font/geistmono_*.
 */
val GeistMono = FontFamily(
    Font(R.font.geistmono_regular,  FontWeight.Normal),
    Font(R.font.geistmono_medium,   FontWeight.Medium),
    Font(R.font.geistmono_semibold, FontWeight.SemiBold),
    Font(R.font.geistmono_bold,     FontWeight.Bold),
)

/**
 * Negative tracking tightens the larger display, headline and titleLarge roles, while labels get
 * positive tracking; roles not passed here keep Material's default styles and font.
 */
val AppTypography = Typography(
    displayLarge   = mono(34, FontWeight.Bold,     tracking = -1.2, lh = 40),
    displayMedium  = mono(28, FontWeight.Bold,     tracking = -0.9, lh = 34),
    headlineLarge  = mono(22, FontWeight.SemiBold, tracking = -0.5, lh = 28),
    headlineSmall  = mono(18, FontWeight.SemiBold, tracking = -0.3, lh = 24),
    titleLarge     = mono(16, FontWeight.SemiBold, tracking = -0.2, lh = 22),
    titleMedium    = mono(14, FontWeight.Medium,                    lh = 20),
    bodyLarge      = mono(14, FontWeight.Normal,                    lh = 22),
    bodyMedium     = mono(13, FontWeight.Normal,                    lh = 20),
    bodySmall      = mono(12, FontWeight.Normal,                    lh = 18),
    // labels are tracked wide
    labelLarge     = mono(12, FontWeight.Medium,   tracking = 0.8,  lh = 16),
    labelMedium    = mono(11, FontWeight.Medium,   tracking = 1.0,  lh = 14),
    labelSmall     = mono(10, FontWeight.Medium,   tracking = 1.4,  lh = 14),
)

/**
 * Tracking defaults to 0 sp; lh defaults to size times 1.4 truncated toward zero, so size 13 would
 * give 18.2, stored as 18.
 */
private fun mono(
    size: Int,
    weight: FontWeight,
    tracking: Double = 0.0,
    lh: Int = (size * 1.4).toInt(),
) = TextStyle(
    fontFamily = GeistMono,
    fontSize = size.sp,
    fontWeight = weight,
    letterSpacing = tracking.sp,
    lineHeight = lh.sp,
)
