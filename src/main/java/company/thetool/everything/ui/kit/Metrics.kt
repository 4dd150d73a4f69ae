package company.thetool.everything.ui.kit

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.comparisons.maxOf

/**
 * Geometry — the corner system. Radii are named by the role of the surface
 * they belong to. Concentric corners subtract an inset from the screen shell
 * radius so nested corners stay parallel.
 */
object Metrics {
    /** The screen shell — the outermost radius (drives concentric corners). */
    val screenRadius = 44.dp

    /** Page content inset / gutter. */
    val gutter = 20.dp

    /** Card inset from the screen edge. */
    val cardInset = 8.dp

    /** Row / cell. */
    val rowRadius = 14.dp

    /** Card / section / panel. */
    val cardRadius = 22.dp

    /** Composer surface. */
    val composerRadius = 28.dp

    /** Web-style card container. */
    val webCardRadius = 20.dp

    /** List cards. */
    val listCardRadius = 26.dp

    /** Floating control size. */
    val floatingControl = 44.dp

    /** Top-bar control size. */
    val barControl = 38.dp

    /** Login surface inputs / buttons. */
    val loginRadius = 12.dp

    /** Hairline rule thickness. */
    val hairline = 1.dp

    /** Body text size (as [Type.body]). */
    val bodySize = 15.sp

    /** Bottom padding (in dp, despite the name) that keeps a list's last row clear of the floating bar. */
    const val rowPadBottomPx = 82

    /**
     * Concentric radius for a surface sitting `inset` inside the screen shell.
     * Clamped to a floor of 12.dp so inner corners never collapse to zero.
     */
    fun concentric(inset: Dp): Dp = maxOf(12.dp, screenRadius - inset)
}
