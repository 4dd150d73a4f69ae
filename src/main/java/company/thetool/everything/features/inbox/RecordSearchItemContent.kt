/*
 * Draws one tappable row of a lazy list from a list of id/title pairs. Only the title is shown,
 * and both values are handed back to onPick when the row is tapped.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * Items are read by position, so the lazy list's item count must not exceed items.size.
 */
class RecordSearchItemContent(
    private val items: List<Pair<String, String>>,
    private val onPick: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The first value of each pair goes to onPick but is never shown. An index outside 0 until
        // items.size throws IndexOutOfBoundsException.
        val (frameId, title) = items[index]
        Row(
            Modifier.fillMaxWidth()
                .tap(pressedScale = 1f) { onPick(frameId, title) }
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A long title is cut to a single line that ends in an ellipsis.
            Text(title, style = Type.sans(16.sp, color = Palette.Ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
