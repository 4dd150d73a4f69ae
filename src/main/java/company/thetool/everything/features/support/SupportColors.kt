/*
 * Defines support color tokens, most built by adaptive from a light and a dark value, and a dot
 * lookup for color strings. dot checks status names first, then named pastels, then a #-prefixed
 * hex, and pairs the result with its PASTEL_DARK entry. Anything unmatched falls back to ink at
 * 32% alpha.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive

/** Support-module color tokens. */
object SupportColors {
    /**
     * Unlike the other tokens, success is a single Color with an explicit alpha byte rather than a
     * light and dark pair.
     */
    val success = Color(0xFF11A389L)
    val amber = adaptive(0xD97706L, 0xFBBF24L)
    val orange = adaptive(0xEA580CL, 0xFB923CL)
    val blue = adaptive(0x2563EBL, 0x60A5FAL)
    val sage = adaptive(0x9DBE9FL, 0x5EE0A0L)
    val slate = adaptive(0xA6BFD0L, 0x7AC8F0L)
    val sand = adaptive(0xD4B896L, 0xF5C97AL)
    val mauve = adaptive(0xC9B0C7L, 0xE89AE0L)
    val teal = adaptive(0xA8C0C0L, 0x6FE0DCL)
    val terracotta = adaptive(0xD4A8A0L, 0xFF9580L)
    val moss = adaptive(0xB0BFA8L, 0xB8E68CL)

    /** Dot color for a status name, a named pastel, or a `#rrggbb` hex; muted ink otherwise. */
    @Composable
    fun dot(color: String): Color = when (color) {
        "success", "green" -> success
        "darkgray" -> Palette.ink.copy(alpha = 0.50f)
        "muted", "gray", "" -> Palette.ink.copy(alpha = 0.32f)
        else -> {
            val named = mapOf(
                "blue" to 0xDCE8F0L, "yellow" to 0xF5EBC8L, "orange" to 0xFBE4D8L,
                "red" to 0xF5D5CEL, "violet" to 0xE5E0EEL, "pink" to 0xEAD8E5L,
                "teal" to 0xD5E5E5L, "indigo" to 0xE5E0EEL,
            )
            // Names match case-sensitively. Only up to six digits after # are read, so "#abc"
            // parses as 0xABC without shorthand expansion, and non-hex text yields null.
            val hex = named[color] ?: if (color.startsWith("#")) color.drop(1).take(6).toLongOrNull(16) else null
            // A hex with no PASTEL_DARK entry is passed as both values.
            if (hex != null) adaptive(hex, PASTEL_DARK[hex] ?: hex).current() else Palette.ink.copy(alpha = 0.32f)
        }
    }

    // Pastel light color → its dark-theme counterpart.
    private val PASTEL_DARK = mapOf(
        0xF0EEE6L to 0x3F3D33L, 0xFBE4D8L to 0x5C3F32L, 0xF5EBC8L to 0x5A4F2AL,
        0xDCEAD8L to 0x2F4730L, 0xD5E5E5L to 0x2A4647L, 0xDCE8F0L to 0x2C4255L,
        0xE5E0EEL to 0x3E3854L, 0xF5D5CEL to 0x5C3530L, 0xE5DCC8L to 0x4A402FL, 0xEAD8E5L to 0x4A2D43L,
    )

    // Board column-card tokens.
    val column = adaptive(0xFAF9F5L, 0x2B2A27L)
    val boardCard = adaptive(0xFFFFFFL, 0x141413L)
}
