package company.thetool.everything.nav

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Dimensions of the tab bar. */
object TabBarMetrics {
    /**
     * These feed reserve: 56 + 6 + 2 + 10 = 74dp, so changes shift it.
     */
    val height = 56.dp
    val top = 6.dp
    val bottom = 2.dp

    /** Space the tab bar takes at the content bottom: its height, top and bottom
     * insets, plus a 10dp margin. */
    val reserve: Dp = height + top + bottom + 10.dp
}
