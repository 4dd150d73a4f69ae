package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive

/** Dot tints for the deal views. Known pastels resolve per theme through
 *  pastelDark so a curated dot gets its dark twin in dark mode; hex tints
 *  that no lookup knows keep the same value in both themes. */
object DealColors {
    /** Semantic green for success states. */
    val success = Color(0xFF11A389)

    /** Curated color name or a hex string → dot tint. Named and hex colors go
     *  through the pastel twins; anything else falls back to muted ink. */
    @Composable
    fun dot(color: String): Color = when (color) {
        "success", "green" -> success
        "gray", "", "muted" -> Palette.ink.copy(alpha = 0.32f)
        "darkgray" -> Palette.ink.copy(alpha = 0.5f)
        else -> named[color]?.let { pastel(it) }
            ?: if (color.startsWith("#")) {
                color.drop(1).take(6).toLongOrNull(16)?.let { pastel(it) }
                    ?: Palette.ink.copy(alpha = 0.32f)
            } else Palette.ink.copy(alpha = 0.32f)
    }

    /** Card background tint for elevated priorities (null = default card fill). */
    @Composable
    fun priorityFill(priority: String): Color? = when (priority) {
        // Both resolve per theme through the pastel twins.
        "high" -> pastel(0xF5D5CE)
        "medium" -> pastel(0xF5EBC8)
        else -> null
    }

    // Light pastel → its dark-mode twin.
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

    // Curated color names → light pastel; violet and indigo share one.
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

    /** The authored value in light mode, its dark twin (or the same value when
     *  none is known) in dark mode. */
    @Composable
    fun pastel(argb: Long): Color {
        val dark = pastelDark[argb] ?: argb
        return Adaptive.current(adaptive(argb, dark))
    }
}
