package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.adaptive

// Fixed categorical palette as BASE:DARK pairs, cycled by index. Each entry adapts to
// light/dark. Resolve with color(index) at draw time.
object ChartPalette {
    /**
     * Order fixes each index's color; inserting an entry shifts every later series.
     */
    private val pairs: List<Adaptive> = listOf(
        adaptive(0x9DBE9FL, 0x5EE0A0L),
        adaptive(0xA6BFD0L, 0x7AC8F0L),
        adaptive(0xD4B896L, 0xF5C97AL),
        adaptive(0xC9B0C7L, 0xE89AE0L),
        adaptive(0xA8C0C0L, 0x6FE0DCL),
        adaptive(0xD4A8A0L, 0xFF9580L),
        adaptive(0xB8B5A1L, 0xE8DCA0L),
        adaptive(0xB0BFA8L, 0xB8E68CL),
    )

    @Composable
    fun color(i: Int): Color = pairs[((i % pairs.size) + pairs.size) % pairs.size].current()

    /** Single-series color, index 1. */
    @get:Composable
    val primary: Color get() = color(1)
}
