package company.thetool.everything.features.meetings

import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.adaptive

/** Speaker badge colors (light/dark pairs). Assigned by index in the case-insensitively
 * sorted set of non-empty names, so a speaker always gets the same color within a list. */
internal object MtgSpeakerColors {
    val palette: List<Adaptive> = listOf(
        adaptive(0x9DBE9FL, 0x5EE0A0L),
        adaptive(0xA6BFD0L, 0x7AC8F0L),
        adaptive(0xD4B896L, 0xF5C97AL),
        adaptive(0xC9B0C7L, 0xE89AE0L),
        adaptive(0xA8C0C0L, 0x6FE0DCL),
        adaptive(0xD4A8A0L, 0xFF9580L),
        adaptive(0xB8B5A1L, 0xE8DCA0L),
        adaptive(0xB0BFA8L, 0xB8E68CL),
    )

    fun map(names: List<String>, dark: Boolean): Map<String, Color> {
        // Names differing only in case collapse to the first seen; only that spelling becomes a
        // key.
        val sorted = names.filter { it.isNotEmpty() }.toSortedSet(String.CASE_INSENSITIVE_ORDER).toList()
        // After eight names colors repeat; the ninth reuses the first pair.
        return sorted.mapIndexed { i, name -> name to palette[i % palette.size].of(dark) }.toMap()
    }

    /**
     * " Ann  Lee" becomes "ann lee".
     */
    fun norm(name: String): String = name.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
}
