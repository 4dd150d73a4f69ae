package company.thetool.everything.ui.kit

import androidx.compose.ui.graphics.Color

/** App-wide status + tag color palette — one source of truth. */
object StatusPalette {
    /** The fixed pastel status/tag colors, `name to 0xRRGGBB`. */
    val swatches: List<Pair<String, Long>> = listOf(
        "Oat"     to 0xF0EEE6L, "Peach"   to 0xFBE4D8L, "Butter"  to 0xF5EBC8L,
        "Sage"    to 0xDCEAD8L, "Seafoam" to 0xD5E5E5L, "Sky"     to 0xDCE8F0L,
        "Lavender" to 0xE5E0EEL,"Rose"    to 0xF5D5CEL, "Wheat"   to 0xE5DCC8L,
        "Lilac"   to 0xEAD8E5L)

    /** Parse a swatch value (hex `#RRGGBB` / `#RRGGBBAA` / token) into a color,
     *  or null if unrecognized. */
    fun color(value: String?): Color? {
        // Null and empty input both return null.
        val v = value.orEmpty(); if (v.isEmpty()) return null
        // Named tokens are checked before hex parsing.
        if (v == "success") return success
        if (v == "muted") return muted
        // For example, "#F0EEE680" gives rgb F0EEE6 and alpha 0x80 = 128/255, about 0.50.
        val h = v.removePrefix("#"); if (h.length != 6 && h.length != 8) return null
        val rgb = h.take(6).toLongOrNull(16) ?: return null
        // An unparseable alpha pair falls back to opaque, while bad RGB digits return null.
        val alpha = if (h.length == 8) (h.takeLast(2).toIntOrNull(16) ?: 255) / 255f else 1f
        // The OR makes the packed color opaque; copy then applies the parsed alpha.
        return Color(rgb or 0xFF000000).copy(alpha = alpha)
    }

    /** Semantic status tokens: success green + muted ("no color"). */
    val success: Color = Color(0xFF11A389)
    val muted:   Color = Color(0xFFA8A49C)

    /** Render a palette color as an uppercase hex string. */
    fun hexString(v: Long): String = "#%06X".format(v and 0xFFFFFF)
}
