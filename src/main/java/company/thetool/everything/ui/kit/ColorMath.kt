package company.thetool.everything.ui.kit

import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Hex and HSV conversions for the colour picker. Hex is `#RRGGBB` or `#RRGGBBAA`, with or
 * without the `#`; hue is 0–360, saturation and brightness 0–1.
 */
object ColorMath {
    /** The RGB of [hex] as (hue, saturation, brightness), or null when it is not a hex colour. */
    fun hexToHsv(hex: String): Triple<Float, Float, Float>? {
        val rgb = rgbOf(hex) ?: return null
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        val max = maxOf(r, g, b)
        val delta = max - minOf(r, g, b)
        val hue = when {
            delta == 0f -> 0f
            max == r -> 60f * (((g - b) / delta).mod(6f))
            max == g -> 60f * ((b - r) / delta + 2f)
            else -> 60f * ((r - g) / delta + 4f)
        }
        val sat = if (max == 0f) 0f else delta / max
        return Triple(hue, sat, max)
    }

    /** `#RRGGBB` (upper case) for a hue, saturation and brightness. */
    fun hsvToHex(hue: Float, sat: Float, bri: Float): String {
        val c = Color.hsv(hue.mod(360f), sat.coerceIn(0f, 1f), bri.coerceIn(0f, 1f))
        fun ch(v: Float) = (v * 255f).roundToInt().coerceIn(0, 255)
        return String.format(Locale.ROOT, "#%02X%02X%02X", ch(c.red), ch(c.green), ch(c.blue))
    }

    /** The alpha of an 8-digit hex (its last pair), 1 for 6 digits or an unreadable pair. */
    fun alphaOf(hex: String): Float {
        val h = hex.trim().removePrefix("#")
        if (h.length != 8) return 1f
        return (h.takeLast(2).toIntOrNull(16) ?: 255) / 255f
    }

    /** The opaque colour of [hex]'s RGB; black when it is not a hex colour. */
    fun color(hex: String): Color = Color((rgbOf(hex) ?: 0) or 0xFF000000.toInt())

    private fun rgbOf(hex: String): Int? {
        val h = hex.trim().removePrefix("#")
        if (h.length != 6 && h.length != 8) return null
        return h.take(6).toIntOrNull(16)
    }
}
