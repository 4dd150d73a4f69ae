package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive

/**
 * The shared status vocabulary for settings surfaces: adaptive inks for
 * text and glyphs, with the base hues used as fills.
 */
internal object SettingsTheme {
    /**
     * Each ink is built once here and resolved to the current theme's shade by the getters below.
     */
    private val goodInk_ = adaptive(0x047857, 0x6EE7B7)
    private val attentionInk_ = adaptive(0xB45309, 0xFCD34D)
    private val problemInk_ = adaptive(0xB91C1C, 0xFCA5A5)
    private val externalInk_ = adaptive(0x6D28D9, 0xC4B5FD)

    val goodInk @Composable get() = goodInk_.current()
    val attentionInk @Composable get() = attentionInk_.current()
    val problemInk @Composable get() = problemInk_.current()
    val externalInk @Composable get() = externalInk_.current()

    /**
     * A fixed opaque colour, unlike the inks; it looks the same in both themes.
     */
    val success = Color(0xFF11A389)

    private val well_ = adaptive(0xFAF9F5, 0x1A1917)

    /** A recessed read-only surface. */
    val well
        @Composable get() = well_.current()

    /**
     * page, raised and control all resolve to Palette.ground, so they render identically.
     */
    val page @Composable get() = Palette.ground
    val panel @Composable get() = Palette.card
    val raised @Composable get() = Palette.ground

    private val controlBorder_ = adaptive(0xD6D2CB, 0x000000)

    val control @Composable get() = Palette.ground
    val controlBorder @Composable get() = controlBorder_.current()

    /**
     * Opaque base hues; SettingsTone fades them with alpha to use as fills.
     */
    val emerald = Color(0xFF10B981)
    val amber = Color(0xFFF59E0B)
    val red = Color(0xFFEF4444)
    val violet = Color(0xFF8B5CF6)

    /** Parses `#RRGGBB` or `#RRGGBBAA`; any alpha digits are ignored and the result is opaque. */
    fun hex(raw: String?): Color? =
        raw?.trim()?.takeIf { it.startsWith("#") }?.drop(1)?.takeIf { it.length == 6 || it.length == 8 }
            ?.take(6)?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
}
