package company.thetool.everything.ui.kit

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Fixed per-row label-width and secondary-line-width variation tables for skeletons.
 *
 * Indexing wraps around the table, so any stable per-cell index (negative ones included) gives a
 * deterministic width.
 */
object SkelWidths {
    val names = listOf(132, 104, 156, 118, 144, 96, 168, 124)
    val lines = listOf(0.92f, 0.74f, 0.86f, 0.60f, 0.80f, 0.68f)

    /**
     * Example: name(10) reads index 10 % 8 = 2, giving 156.dp; name(-3) reads index 3, giving
     * 118.dp.
     */
    fun name(i: Int): Dp = names[abs(i) % names.size].dp
    fun line(i: Int): Float = lines[abs(i) % lines.size]
}
