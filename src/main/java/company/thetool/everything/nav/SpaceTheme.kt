package company.thetool.everything.nav

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import company.thetool.everything.data.arr
import company.thetool.everything.data.double_
import company.thetool.everything.data.int_
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Visual theme for one Space, read from and written back to the space's JSON with camelCase keys
 * (`palette`, `strength`, `gradient`, `activeIndex`) through the hand-rolled [from] / [merged] pair.
 * Colors are DERIVED from hue/sat/light and the optional gradient; the renderer never parses
 * stored colors.
 */
data class SpaceTheme(
    val hue: Double = 35.0,     // base accent, degrees (gradient inactive)
    val sat: Double = 0.0,      // 0…1 (gradient inactive)
    val light: Double = 1.0,    // 0…1 lightness (gradient inactive)
    val strength: Double = 1.0, // 0…1 — how strongly the surface is tinted (0 = none, 1 = full tint)
    val noise: Double = 0.0,
    val palette: String = "free",
    val stops: List<Stop>? = null, // gradient stops; null ⇒ solid hue/sat/light
    val angle: Double = 135.0,  // the gradient line direction, degrees
) {
    /** A gradient stop: a full HSL color at a position on the line (all numbers). */
    data class Stop(val hue: Double, val sat: Double, val light: Double, val pos: Double)

    /** No gradient, no saturation and full lightness ⇒ the surface renders untinted. */
    val isPlain: Boolean get() = stops == null && sat == 0.0 && light >= 0.999
    /**
     * A plain theme gets no tint at any strength. Otherwise strength is clamped to 0…1 before it
     * is used as the blend factor.
     */
    private val tint: Double get() = if (isPlain) 0.0 else strength.coerceIn(0.0, 1.0)

    /** The sidebar's solid fill: the lowest-position gradient stop, else the solid color. */
    fun sidebarColor(dark: Boolean): Color {
        // An empty stop list falls back to the solid color, just as null does.
        val (h, s, l) = stops?.minByOrNull { it.pos }?.let { Triple(it.hue, it.sat, it.light) }
            ?: Triple(hue, sat, light)
        return mix(h, s, l, tint, dark)
    }

    /** The sidebar's fill brush — a single color, or the gradient laid along [angle] across [width]×[height]. */
    fun sidebarBrush(dark: Boolean, width: Float, height: Float): Brush {
        // Color stops are laid out in ascending position, whatever order they are stored in.
        val ordered = stops?.sortedBy { it.pos }
            ?: return Brush.linearGradient(listOf(sidebarColor(dark), sidebarColor(dark)))
        val rad = Math.toRadians(angle)
        // 0° runs the line bottom to top, with dx = 0 and dy = -0.5. At 135°, dx = dy ≈ 0.354, so
        // the line runs from (0.146w, 0.146h) to (0.854w, 0.854h), top-left to bottom-right. Each
        // axis is scaled by its own side.
        val dx = (sin(rad) / 2).toFloat()
        val dy = (-cos(rad) / 2).toFloat()
        return Brush.linearGradient(
            colorStops = *ordered.map { it.pos.toFloat() to mix(it.hue, it.sat, it.light, tint, dark) }.toTypedArray(),
            start = Offset((0.5f - dx) * width, (0.5f - dy) * height),
            end = Offset((0.5f + dx) * width, (0.5f + dy) * height),
        )
    }

    /** Whether the sidebar's fill reads as a dark surface. */
    fun isDarkSurface(dark: Boolean): Boolean {
        val c = sidebarColor(dark)
        // Rec. 709 luma weights, applied to the channel values as stored without linearizing.
        return 0.2126 * c.red + 0.7152 * c.green + 0.0722 * c.blue < 0.5
    }

    /** [this] state layered over [raw]: the numeric fields + palette are set, the gradient is replaced
     *  (or nulled when there are no stops), and `gradientVersion` is raw's + 1. */
    fun merged(raw: JsonObject?): JsonObject {
        // Keys of raw that this class does not own are carried over unchanged.
        val m = (raw ?: JsonObject(emptyMap())).toMutableMap()
        m["hue"] = JsonPrimitive(hue)
        m["sat"] = JsonPrimitive(sat)
        m["light"] = JsonPrimitive(light)
        m["strength"] = JsonPrimitive(strength)
        m["noise"] = JsonPrimitive(noise)
        m["palette"] = JsonPrimitive(palette)
        // Writes JsonNull rather than dropping the key, so an earlier gradient in raw is
        // overwritten.
        m["gradient"] = stops?.let { s ->
            JsonObject(
                mapOf(
                    "stops" to JsonArray(s.map {
                        // Stops are written in list order, and activeIndex is always reset to 0.
                        JsonObject(
                            mapOf(
                                "hue" to JsonPrimitive(it.hue),
                                "sat" to JsonPrimitive(it.sat),
                                "light" to JsonPrimitive(it.light),
                                "pos" to JsonPrimitive(it.pos),
                            )
                        )
                    }),
                    "angle" to JsonPrimitive(angle),
                    "activeIndex" to JsonPrimitive(0),
                )
            )
        } ?: JsonNull
        // The version bumps on every merge, even when the gradient is unchanged. A missing or
        // non-integer value counts as 0, so the first write stores 1.
        m["gradientVersion"] = JsonPrimitive((int_(raw, "gradientVersion") ?: 0) + 1)
        return JsonObject(m)
    }

    companion object {
        /**
         * Grouped preset swatches: (name, hue, sat to light) per preset.
         */
        val swatchPages: List<Pair<String, List<Triple<String, Double, Pair<Double, Double>>>>> = listOf(
            "Pastel" to listOf(
                Triple("Cream", 35.0, 0.50 to 0.92),
                Triple("Pink", 340.0, 0.55 to 0.85),
                Triple("Lilac", 280.0, 0.40 to 0.84),
                Triple("Sky", 200.0, 0.55 to 0.85),
                Triple("Mint", 145.0, 0.40 to 0.82),
                Triple("Butter", 50.0, 0.55 to 0.86),
                Triple("Peach", 18.0, 0.55 to 0.85),
                Triple("Sage", 110.0, 0.32 to 0.80),
            ),
            "Vibrant" to listOf(
                Triple("Ruby", 350.0, 0.75 to 0.55),
                Triple("Coral", 12.0, 0.80 to 0.62),
                Triple("Tangerine", 25.0, 0.85 to 0.58),
                Triple("Gold", 50.0, 0.85 to 0.55),
                Triple("Emerald", 145.0, 0.65 to 0.50),
                Triple("Teal", 175.0, 0.65 to 0.50),
                Triple("Sapphire", 215.0, 0.75 to 0.50),
                Triple("Amethyst", 270.0, 0.65 to 0.52),
            ),
            "Minimal" to listOf(
                Triple("White", 35.0, 0.00 to 0.98),
                Triple("Oat", 35.0, 0.10 to 0.92),
                Triple("Bone", 30.0, 0.06 to 0.82),
                Triple("Stone", 30.0, 0.04 to 0.66),
                Triple("Grey", 0.0, 0.00 to 0.50),
                Triple("Slate", 220.0, 0.06 to 0.38),
                Triple("Graphite", 30.0, 0.04 to 0.22),
                Triple("Black", 0.0, 0.00 to 0.04),
            ),
            "Earth" to listOf(
                Triple("Sand", 35.0, 0.30 to 0.78),
                Triple("Wheat", 40.0, 0.40 to 0.68),
                Triple("Ochre", 38.0, 0.50 to 0.55),
                Triple("Mustard", 50.0, 0.45 to 0.50),
                Triple("Terracotta", 18.0, 0.45 to 0.52),
                Triple("Rust", 12.0, 0.45 to 0.42),
                Triple("Clay", 25.0, 0.35 to 0.38),
                Triple("Walnut", 25.0, 0.30 to 0.30),
            ),
            "Forest" to listOf(
                Triple("Celery", 95.0, 0.30 to 0.65),
                Triple("Sage", 110.0, 0.32 to 0.55),
                Triple("Moss", 95.0, 0.40 to 0.42),
                Triple("Pine", 130.0, 0.45 to 0.40),
                Triple("Forest", 145.0, 0.50 to 0.32),
                Triple("Jade", 160.0, 0.50 to 0.45),
                Triple("Seafoam", 165.0, 0.32 to 0.65),
                Triple("Eucalyptus", 140.0, 0.30 to 0.50),
            ),
            "Ocean" to listOf(
                Triple("Ice", 190.0, 0.50 to 0.78),
                Triple("Sky", 200.0, 0.65 to 0.70),
                Triple("Azure", 205.0, 0.65 to 0.55),
                Triple("Ocean", 215.0, 0.60 to 0.45),
                Triple("Cobalt", 225.0, 0.55 to 0.40),
                Triple("Navy", 230.0, 0.55 to 0.32),
                Triple("Indigo", 240.0, 0.55 to 0.40),
                Triple("Teal", 180.0, 0.50 to 0.50),
            ),
            "Sunset" to listOf(
                Triple("Peach", 28.0, 0.75 to 0.72),
                Triple("Tangerine", 18.0, 0.80 to 0.62),
                Triple("Coral", 8.0, 0.75 to 0.62),
                Triple("Crimson", 350.0, 0.65 to 0.55),
                Triple("Berry", 320.0, 0.55 to 0.50),
                Triple("Magenta", 305.0, 0.55 to 0.55),
                Triple("Plum", 285.0, 0.50 to 0.45),
            ),
        )

        /** Read the effective theme from the space object, each field defaulting independently;
         *  a gradient needs at least two stops. */
        fun from(o: JsonObject): SpaceTheme {
            val grad = obj(o, "gradient")
            val stops = objects(arr(grad, "stops")).map {
                // A stop missing a field takes hue 0, sat 0.5, light 0.8 or pos 0 for that field.
                Stop(double_(it, "hue") ?: 0.0, double_(it, "sat") ?: 0.5, double_(it, "light") ?: 0.8,
                    double_(it, "pos") ?: 0.0)
            }
            // The solid fields mirror the first gradient stop when there is one.
            val first = stops.firstOrNull()
            // With exactly one stop, the solid fields take that stop's color but stops stay null,
            // so it renders as a solid color.
            return SpaceTheme(
                hue = first?.hue ?: double_(o, "hue") ?: 35.0,
                sat = first?.sat ?: double_(o, "sat") ?: 0.0,
                light = first?.light ?: double_(o, "light") ?: 1.0,
                strength = double_(o, "strength") ?: 1.0,
                noise = double_(o, "noise") ?: 0.0,
                palette = str(o, "palette") ?: "free",
                stops = stops.takeIf { it.size >= 2 },
                angle = double_(grad, "angle") ?: 135.0,
            )
        }

        /** The HSL color blended over a warm neutral base (`#1A1817` dark, `#F7F4ED` light) by [k];
         *  in a dark appearance saturation is boosted and lightness compressed into 0.12…0.32. */
        private fun mix(h: Double, s0: Double, l0: Double, k: Double, dark: Boolean): Color {
            val base = if (dark) Triple(0x1A / 255.0, 0x18 / 255.0, 0x17 / 255.0)
                else Triple(0xF7 / 255.0, 0xF4 / 255.0, 0xED / 255.0)
            // In dark mode, saturation s becomes min(1, 0.05 + 1.1s), so 0.5 becomes 0.6, and it
            // caps at 1 from about s = 0.864. Lightness 0 maps to 0.12 and lightness 1 maps to
            // 0.32.
            val (hr, hg, hb) = rgb(
                h,
                if (dark) min(1.0, 0.05 + s0 * 1.1) else s0,
                if (dark) 0.12 + 0.20 * l0.coerceIn(0.0, 1.0) else l0,
            )
            // Linear blend per channel: k = 0 gives the base, and k = 1 gives the adjusted HSL
            // color.
            return Color(
                (base.first + (hr - base.first) * k).toFloat(),
                (base.second + (hg - base.second) * k).toFloat(),
                (base.third + (hb - base.third) * k).toFloat(),
            )
        }

        /** HSL → RGB (each channel 0…1), hue in degrees. */
        fun rgb(h: Double, s: Double, l: Double): Triple<Double, Double, Double> {
            // Chroma is largest at l = 0.5 and falls to zero at l = 0 or 1. For example, l = 0.5
            // and s = 1 give c = 1, while l = 0.9 and s = 1 give c = 0.2.
            val c = (1 - abs(2 * l - 1)) * s
            // Folds any hue into 0…360 before dividing into six 60° sectors, so a negative hue
            // works too: -30 gives (-30 % 360 + 360) % 360 = 330, and hh = 5.5.
            val hh = (h % 360 + 360) % 360 / 60
            val x = c * (1 - abs(hh % 2 - 1))
            val (r1, g1, b1) = when {
                hh < 1 -> Triple(c, x, 0.0)
                hh < 2 -> Triple(x, c, 0.0)
                hh < 3 -> Triple(0.0, c, x)
                hh < 4 -> Triple(0.0, x, c)
                hh < 5 -> Triple(x, 0.0, c)
                else -> Triple(c, 0.0, x)
            }
            // Raises all three channels so their midpoint lands on l. For example, h = 0, s = 1, l
            // = 0.5 gives c = 1, x = 0, m = 0, which is pure red (1, 0, 0).
            val m = l - c / 2
            return Triple(r1 + m, g1 + m, b1 + m)
        }
    }
}
