package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive

/**
 * Sequence tints.
 *
 * [success] / [amber] etc. are adaptive (they switch to their dark variant in dark mode);
 * [pastel] does the same for pastel accents.
 */
object SeqColors {
    /**
     * Colors are 0xRRGGBB with no alpha, light value first, dark second. Some dark values are
     * shared (amber, yellow and warning; orange and red; success and positive), so in dark mode
     * those tints look the same.
     */
    private val success_ = adaptive(0x11A389L, 0x5EE0A0L)
    private val amber_ = adaptive(0xD97706L, 0xF5C97AL)
    private val yellow_ = adaptive(0xCA8A04L, 0xF5C97AL)
    private val orange_ = adaptive(0xF97316L, 0xFF9580L)
    private val red_ = adaptive(0xEF4444L, 0xFF9580L)
    private val lightOat_ = adaptive(0xFAF9F5L, 0x2B2A27L)
    private val neutral_ = adaptive(0xB8B5A1L, 0xE8DCA0L)
    private val warning_ = adaptive(0xD4B896L, 0xF5C97AL)
    private val info_ = adaptive(0xA6BFD0L, 0x7AC8F0L)
    private val positive_ = adaptive(0x9DBE9FL, 0x5EE0A0L)

    val success: Color @Composable get() = success_.current()
    /**
     * Not adaptive on its own; it follows whatever Palette.ink resolves to, at 32% alpha.
     */
    val muted: Color @Composable get() = Palette.ink.copy(alpha = 0.32f)
    val amber: Color @Composable get() = amber_.current()
    val yellow: Color @Composable get() = yellow_.current()
    val orange: Color @Composable get() = orange_.current()
    val red: Color @Composable get() = red_.current()
    val lightOat: Color @Composable get() = lightOat_.current()
    val neutral: Color @Composable get() = neutral_.current()
    val warning: Color @Composable get() = warning_.current()
    val info: Color @Composable get() = info_.current()
    val positive: Color @Composable get() = positive_.current()

    /** Dark-mode twins of the pastel accents. */
    private val pastelDark = mapOf(
        0xF0EEE6L to 0x3F3D33L,
        0xFBE4D8L to 0x5C3F32L,
        0xF5EBC8L to 0x5A4F2AL,
        0xDCEAD8L to 0x2F4730L,
        0xD5E5E5L to 0x2A4647L,
        0xDCE8F0L to 0x2C4255L,
        0xE5E0EEL to 0x3E3854L,
        0xF5D5CEL to 0x5C3530L,
        0xE5DCC8L to 0x4A402FL,
        0xEAD8E5L to 0x4A2D43L,
    )

    /**
     * The pastel [value] as an adaptive color, using its dark-mode twin when one is
     * known and the pastel itself otherwise.
     */
    @Composable
    fun pastel(value: Long): Color {
        val day = value
        // Any pastel without a twin, including parsed hex values, keeps the same color in both
        // modes.
        val night = pastelDark[day] ?: day
        return adaptive(day, night).current()
    }

    /** Named accents; these resolve through the pastel palette. */
    private val named = mapOf(
        "blue" to 0xDCE8F0L,
        "yellow" to 0xF5EBC8L,
        "orange" to 0xFBE4D8L,
        "red" to 0xF5D5CEL,
        "violet" to 0xE5E0EEL,
        "pink" to 0xEAD8E5L,
        "teal" to 0xD5E5E5L,
        "indigo" to 0xE5E0EEL,
    )

    /** Parse "#AABBCC" to a Long without alpha, or null. */
    fun hexValue(s: String?): Long? {
        if (s == null || !s.startsWith("#")) return null
        // Reads at most six hex digits after "#". For example "#0EA5E9FF" gives 0x0EA5E9 and
        // "#FFF" gives 0x000FFF, with no shorthand expansion. Non-hex text gives null.
        return s.drop(1).take(6).toLongOrNull(16)
    }

    /** A "#RRGGBB" string as an opaque Color, or [fallback] when it does not parse. */
    fun hex(s: String?, fallback: Long = 0x0EA5E9L): Color =
        Color((hexValue(s) ?: fallback) or 0xFF000000)

    /**
     * A dot color for a stored color: a semantic name, a named pastel or a "#RRGGBB"
     * hex. Anything else falls back to [muted].
     */
    @Composable
    fun dot(color: String): Color = when (color) {
        "", "success", "gray", "muted", "green", "darkgray" ->
            if (color == "darkgray") Palette.ink.copy(alpha = 0.5f) else if (color == "success" || color == "green") success else muted
        else -> (
            named[color]?.let { pastel(it) }
                ?: hexValue(color)?.let { pastel(it) }
            ) ?: muted
    }

    /**
     * Paused uses the pastel that "yellow" names, so it has a dark twin. Unknown statuses are
     * muted.
     */
    @Composable
    fun sequenceDot(status: String): Color = when (status) {
        "active" -> success
        "paused" -> pastel(0xF5EBC8L)
        else -> muted
    }

    /**
     * Every pastel used here has a dark-mode twin. Any other key is muted.
     */
    @Composable
    fun enrollmentDot(key: String): Color = when (key) {
        "active" -> success
        "paused" -> pastel(0xF5EBC8L)
        "replied" -> pastel(0xDCEAD8L)
        "completed" -> pastel(0xDCE8F0L)
        "failed" -> pastel(0xF5D5CEL)
        else -> muted
    }
}
