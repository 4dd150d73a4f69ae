package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.adaptive

/**
 * Record data UI chrome tokens that are not part of the Kit theme.
 *
 * Most values are held behind @Composable accessors so each resolves through
 * Adaptive to the correct light/dark variant rather than binding at type-load
 * time.
 */
object RecordInk {
    // --- neutral text & surfaces -------------------------------------------
    private val muted_          = adaptive(light = 0x6F6C68, dark = 0x7B7875)
    private val mutedFill_      = adaptive(light = 0xF5F4ED, dark = 0x3A3834)
    private val border_         = adaptive(light = 0xE6E2DA, dark = 0x45423E)

    /** Chip body on the oat gradient. */
    private val chipOnOat_      = adaptive(light = 0xFFFFFF, dark = 0x3A3834)
    private val chipOnOatBorder_ = adaptive(light = 0xE7E4DD, dark = 0x45423E)

    /** Gentle record surface over the oat ground. */
    private val card_           = adaptive(light = 0xFAF9F5, dark = 0x1A1817)
    private val cardBorder_     = adaptive(light = 0xF8F7F3, dark = 0x282624)

    // --- delta direction ----------------------------------------------------
    private val up_   = adaptive(light = 0x059669, dark = 0x34D399)
    private val down_ = adaptive(light = 0xE11D48, dark = 0xFB7185)

    // --- network accents -----------------------------------------------------
    val linkedIn: Color = Color(0xFF0A66C2)        // LinkedIn brand blue
    /**
     * This is a fixed colour, not adaptive, so it stays black in dark mode.
     */
    val x: Color = Color.Black            // X glyph on light card
    /**
     * This is exposed as Adaptive rather than a Color, so callers resolve the light/dark variant
     * themselves.
     */
    val amber: Adaptive = adaptive(light = 0xF59E0B, dark = 0xF5B53B)

    // --- current resolved values -------------------------------------------
    val muted: Color @Composable get()       = muted_.current()
    val mutedFill: Color @Composable get()   = mutedFill_.current()
    val border: Color @Composable get()      = border_.current()
    val chipOnOat: Color @Composable get()        = chipOnOat_.current()
    val chipOnOatBorder: Color @Composable get()  = chipOnOatBorder_.current()
    val card: Color @Composable get()        = card_.current()
    val cardBorder: Color @Composable get()  = cardBorder_.current()
    val up: Color @Composable get()   = up_.current()
    val down: Color @Composable get() = down_.current()
}
