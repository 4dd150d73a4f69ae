package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.adaptive

/**
 * Chart palette. The 8 chart hues are positions c1..c8 of [ringPairs];
 * [named] maps `--ring-N` references back into the same table.
 */
object InsightPalette {

    /** c1..c8 — light/dark pairs of the chart hues. */
    private val ringPairs: List<Adaptive> = listOf(
        adaptive(0x9DBE9F, 0x5EE0A0), // c1
        adaptive(0xA6BFD0, 0x7AC8F0), // c2
        adaptive(0xD4B896, 0xF5C97A), // c3
        adaptive(0xC9B0C7, 0xE89AE0), // c4
        adaptive(0xA8C0C0, 0x6FE0DC), // c5
        adaptive(0xD4A8A0, 0xFF9580), // c6
        adaptive(0xB8B5A1, 0xE8DCA0), // c7
        adaptive(0xB0BFA8, 0xB8E68C), // c8
    )

    /** Positional series color; the index wraps around, negative ones included. */
    @Composable
    fun color(i: Int): Color = ringPairs[((i % ringPairs.size) + ringPairs.size) % ringPairs.size].current()

    /**
     * Named color for `var(--ring-N)` references: N in 1..8 resolves to
     * position cN of [ringPairs]; anything else yields null.
     */
    @Composable
    fun named(s: String?): Color? {
        val txt = s ?: return null
        val tag = "--ring-"
        val start = txt.indexOf(tag)
        if (start < 0) return null
        // Only the digits right after the first "--ring-" count, so "--ring-03" gives 3. No
        // digits, or a run too long for an Int, gives null.
        val tail = txt.drop(start + tag.length).takeWhile { it.isDigit() }.toIntOrNull() ?: return null
        // N is one-based, so --ring-1 reads index 0. --ring-0 and --ring-9 return null.
        return if (tail in 1..ringPairs.size) ringPairs[tail - 1].current() else null
    }

    // Semantic slots → a c1..c8 position.
    val primary: Color @Composable get() = color(1)   // c2
    /**
     * color() is zero-based, so index 0 is c1; primary and info both resolve to c2.
     */
    val success: Color @Composable get() = color(0)   // c1
    val info: Color @Composable get() = color(1)      // c2
    val warning: Color @Composable get() = color(2)   // c3
    val accent: Color @Composable get() = color(3)    // c4
    val teal: Color @Composable get() = color(4)      // c5
    val negative: Color @Composable get() = color(5)  // c6
    val neutral: Color @Composable get() = color(6)   // c7
    val moss: Color @Composable get() = color(7)      // c8

    /** Baseline / target color. */
    val baseline: Color @Composable get() = adaptive(0x8C877B, 0xA9A497).current()

    /** chart-success green. */
    val chartSuccess: Color @Composable get() = adaptive(0x11A389, 0x2EE0B0).current()

    /** Score-driven line color. */
    @Composable
    fun attain(score: Double): Color =
        (when {
            // Thresholds are checked from the top down, so a score of 80 takes c2. A NaN score
            // fails every test and falls to the last pair.
            score >= 100 -> adaptive(0x9DBE9F, 0x5EE0A0) // c1
            score >= 75 -> adaptive(0xA6BFD0, 0x7AC8F0)   // c2
            score >= 40 -> adaptive(0xD4B896, 0xF5C97A)   // c3
            else -> adaptive(0xC8A6A6, 0xFF9580)
        }).current()

    val cardOat: Color @Composable get() = Palette.card

    val muted: Color @Composable get() = adaptive(0xEFEDE6, 0x3A3834).current()

    /**
     * The dark value is a near-black surface, so this is not white in dark mode.
     */
    val white: Color @Composable get() = adaptive(0xFFFFFF, 0x1F1E1C).current()

    /** Chip / toggle off-state surface. */
    val activePill: Color @Composable get() = adaptive(0xEDEDE9, 0x45433E).current()

    /** Kanban stage colour by name; unknown names fall back to [baseline]. */
    @Composable
    fun stage(raw: String?): Color = when ((raw ?: "").lowercase()) {
        "violet", "purple", "fuchsia", "pink" -> accent
        "blue", "sky", "cyan", "indigo" -> info
        "emerald", "green", "teal", "lime" -> success
        "orange", "yellow", "amber" -> warning
        "rose", "red" -> negative
        else -> baseline
    }
}
