/*
 * Draws one placeholder tile for the GIF grid, with its height taken from the integer at the given
 * index of items.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette

/** Loading placeholder: an oat-colored rounded block scaled from the item's height value. */
internal class InboxGifItemContent(
    private val items: List<Int>,
) {
    @Composable
    fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // The index must lie within items or this throws IndexOutOfBoundsException.
        val ratio = items[index].toFloat()
        // The height is 0.8 dp per unit, so a value of 150 gives a 120 dp block that fills the
        // column width.
        Box(
            Modifier
                .fillMaxWidth()
                .height((ratio * 0.8f).dp)
                .clip(ContinuousShape(10.dp))
                .background(Palette.oat)
        )
    }
}
