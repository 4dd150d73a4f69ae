/*
 * Holds the visual theme tokens for a purchase order, each with a default, and turns untrusted
 * JSON into a theme. `from` checks every key with small local readers for hex colours, clamped
 * numbers and booleans, and any value that fails a check falls back to the matching default.
 * `dict` exposes the same tokens as a map, and `color` converts a stored hex string into a Compose
 * colour.
 */
package company.thetool.everything.features.contracts

import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonPrimitive

/** Theme tokens. Only validated values are taken over by [from]; [dict] is the
 *  map form of the theme. */
data class POTheme(
    val accent: String = "#5780FF",
    val font: String = "SFProDisplay",       // Helvetica|Inter|Roboto|OpenSans|Lato|Nunito|NunitoSans|SFProDisplay|TimesRoman|Garamond|Merriweather|Courier
    val radius: Double = 20.0,
    val bg: String = "#FFFFFF",
    val outerBox: String = "#F0EEE6",
    val box: String = "#FFFFFF",
    val box2: String = "#FAF9F7",
    val border: String = "#1D1D22",
    val borderInner: String = "#ECECEF",
    val shadow: Boolean = false,
    val subBoxes: Boolean = true,
    val text: String = "#1D1D22",
    val letterSpacing: Double = 0.03,
    val lineHeight: Double = 1.65,
    val innerRadius: Double = 20.0,
) {
    /** Map form of the theme, keyed by property name. */
    val dict: Map<String, Any>
        get() = mapOf(
            "accent" to accent, "font" to font, "radius" to radius, "bg" to bg,
            "outerBox" to outerBox, "box" to box, "box2" to box2, "border" to border,
            "borderInner" to borderInner, "shadow" to shadow, "subBoxes" to subBoxes,
            "text" to text, "letterSpacing" to letterSpacing, "lineHeight" to lineHeight,
            "innerRadius" to innerRadius,
        )

    companion object {
        // Each pair is a stored font key and its display label; `from` accepts a font only when it
        // matches a key, not a label.
        val fonts: List<Pair<String, String>> = listOf(
            "Helvetica" to "Helvetica", "Inter" to "Inter", "Roboto" to "Roboto",
            "OpenSans" to "Open Sans", "Lato" to "Lato", "Nunito" to "Nunito",
            "NunitoSans" to "Nunito Sans", "SFProDisplay" to "SF Pro Display",
            "TimesRoman" to "Times Roman", "Garamond" to "Garamond",
            "Merriweather" to "Merriweather", "Courier" to "Courier",
        )

        // The pattern requires a leading '#' and exactly 3 or 6 hex digits, so "5780FF" and
        // "#5780FFAA" both fall back to the default.
        private val hexRe = Regex("^#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})$")

        /** Reads a theme from JSON; missing or invalid values keep the defaults,
         *  numbers are clamped and generic font names (sans/serif/mono) are mapped. */
        fun from(value: J): POTheme = POTheme().let { def ->
            fun hex(key: String, fallback: String): String =
                value[key].text?.takeIf { hexRe.matches(it) } ?: fallback
            // An absent or non-numeric value yields the fallback, while an out-of-range one is
            // clamped; for example, a radius of 30 becomes 24.0.
            fun num(key: String, fallback: Double, lo: Double, hi: Double): Double =
                value[key].double?.coerceIn(lo, hi) ?: fallback
            // Objects, arrays and JSON null keep the fallback.
            fun bool(key: String, fallback: Boolean): Boolean =
                if (value[key].element is JsonPrimitive && !value[key].isNull) value[key].bool else fallback
            // For example, "serif" maps to "TimesRoman", while "Arial" or the label "Open Sans"
            // are not keys and give "SFProDisplay".
            val font = value["font"].text?.let {
                mapOf("sans" to "Helvetica", "serif" to "TimesRoman", "mono" to "Courier")[it] ?: it
            }?.takeIf { t -> fonts.any { it.first == t } } ?: def.font
            // The arguments are positional, so their order must match the constructor's
            // parameters.
            POTheme(
                hex("accent", def.accent), font, num("radius", def.radius, 0.0, 24.0),
                hex("bg", def.bg), hex("outerBox", def.outerBox), hex("box", def.box),
                hex("box2", def.box2), hex("border", def.border), hex("borderInner", def.borderInner),
                bool("shadow", def.shadow), bool("subBoxes", def.subBoxes), hex("text", def.text),
                num("letterSpacing", def.letterSpacing, -0.05, 0.12),
                num("lineHeight", def.lineHeight, 1.1, 2.2),
                num("innerRadius", def.innerRadius, 0.0, 24.0),
            )
        }

        /** "#RRGGBB" or "#RGB" → opaque Compose color; white if it can't be parsed. */
        fun color(hex: String): Color {
            var h = hex.removePrefix("#")
            // Doubles each digit, so "abc" becomes "aabbcc".
            if (h.length == 3) h = h.map { "$it$it" }.joinToString("")
            val v = h.toLongOrNull(16) ?: return Color.White
            // Setting the top byte forces full alpha, so "#5780FF" becomes 0xFF5780FF.
            return Color(v or 0xFF000000L)
        }
    }
}
