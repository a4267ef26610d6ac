package ai.casper.cybersecurities.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette — a blue system with a single accent (#0B5CFF).
 * Surfaces are near-white; ink is true black.
 */

// Accent
val Blue        = Color(0xFF0B5CFF)
/**
 * Colours are ARGB; the leading FF keeps every entry fully opaque.
 */
val BlueDeep    = Color(0xFF0038B8)
val BlueGlow    = Color(0xFF4D8BFF)

// Tints for accent surfaces
val BlueSoft    = Color(0xFFEDF3FF)   // faint blue surface
val BlueHair    = Color(0xFFCFE0FF)   // blue hairline / tint border

// Neutrals — true-black ink
val Ink         = Color(0xFF000000)
val InkMuted    = Color(0xFF6E7683)
val InkFaint    = Color(0xFF9AA1AC)

// Surfaces
val Surface     = Color(0xFFFFFFFF)   // pure white
val SurfaceAlt  = Color(0xFFF7F8FA)   // neutral fill
/**
 * Theme maps this one colour to both outline and outlineVariant.
 */
val Line        = Color(0xFFE4E7EC)   // hairline neutral divider
// Status
val Good        = Color(0xFF12A150)
/**
 * Each Soft tint is a pale fill for its strong colour drawn on top, as Theme pairs Danger on
 * DangerSoft for errors.
 */
val GoodSoft    = Color(0xFFE9F7EF)
val Warn        = Color(0xFFB25E00)
val WarnSoft    = Color(0xFFFFF4E5)
val Danger      = Color(0xFFD92D20)
val DangerSoft  = Color(0xFFFEECEB)
