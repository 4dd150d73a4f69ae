package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive

/**
 * The record accent palette + select-option colors. Named colors and known hex pastels resolve to a
 * light/dark pair for the current theme; an unset color is a faint neutral (never a colored dot).
 */
object RecordColors {
    /** The themed success green for a select dot and the `valid` email dot. */
    val success = Color(0xFF11A389)

    /**
     * Select-option dot color. A "#" hex value wins over names; anything unrecognized falls back
     * to the same faint neutral as gray.
     */
    @Composable
    fun dot(s: String?): Color {
        // Null is treated as "gray", so an unset option gets the faint neutral.
        val name = s ?: "gray"
        if (name.startsWith("#")) {
            // Reads at most six hex digits after "#", so "#F5EBC8FF" parses as 0xF5EBC8. Text that
            // isn't hex falls through to the name lookup below.
            val hex = name.drop(1).take(6).toLongOrNull(16)
            if (hex != null) {
                // Custom hex: a known pastel gets its dark counterpart, any other hex is used in both themes.
                val dark = pastelDark[hex]
                // The lookup key is the packed RGB, so only exact pastel matches get a dark
                // variant.
                return adaptive(hex, dark ?: hex).current()
            }
        }
        // "gray", "muted" and unknown names all resolve to ink at 0.4 alpha.
        return when (name) {
            "gray", "muted" -> Palette.ink.copy(alpha = 0.4f)
            "darkgray" -> Palette.ink.copy(alpha = 0.6f)
            "destructive" -> Palette.danger
            "success", "green" -> success
            else -> named[name]?.let { adaptive(it.first, it.second).current() } ?: Palette.ink.copy(alpha = 0.4f)
        }
    }

    /** The named accents (name → light/dark pair) — kept private; [dot] is the lookup. */
    private val named = mapOf(
        "blue" to (0xDCE8F0L to 0x2C4255L),
        "yellow" to (0xF5EBC8L to 0x5A4F2AL),
        "orange" to (0xFBE4D8L to 0x5C3F32L),
        "red" to (0xF5D5CEL to 0x5C3530L),
        "violet" to (0xE5E0EEL to 0x3E3854L),
        "pink" to (0xEAD8E5L to 0x4A2D43L),
        "teal" to (0xD5E5E5L to 0x2A4647L),
        "indigo" to (0xE5E0EEL to 0x3E3854L),
    )

    /** A light pastel swatch → its muted dark counterpart, both packed RGB. */
    private val pastelDark = mapOf(
        0xF0EEE6L to 0x3F3D33L, 0xFBE4D8L to 0x5C3F32L, 0xF5EBC8L to 0x5A4F2AL,
        0xDCEAD8L to 0x2F4730L, 0xD5E5E5L to 0x2A4647L, 0xDCE8F0L to 0x2C4255L,
        0xE5E0EEL to 0x3E3854L, 0xF5D5CEL to 0x5C3530L, 0xE5DCC8L to 0x4A402FL,
        0xEAD8E5L to 0x4A2D43L,
    )

    /** Email-verification dot. No verdict → a faint neutral; never a colored dot. */
    @Composable
    fun emailDot(s: String?): Color = when (s) {
        "valid" -> success
        "invalid" -> Palette.danger
        "questionable" -> adaptive(0xF59E0B, 0xF5B53B).current()
        else -> Palette.ink.copy(alpha = 0.3f)
    }

    /** The glanceable word for a verification status — not the raw enum. */
    fun emailLabel(status: String?): String = when (status) {
        "valid" -> "Valid"
        "invalid" -> "Invalid"
        "questionable" -> "Questionable"
        else -> "No status"
    }
}
