/*
 * Renders one row of the move picker's lazy list: the doc at the given index, shown as an 18dp
 * icon beside its display title on a single line. The class itself is the item lambda, so the list
 * hands it only an index, and the row reads its doc from the shared items list. A tap gives
 * selection haptic feedback first and then passes that doc to onPick.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * Per-row item content for [DocMovePicker]: the doc's icon and title,
 * picking the doc on tap.
 */
internal class DocMovePickerItem(
    private val items: List<DocListing>,
    private val onPick: Function1<DocListing, Unit>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index throws here.
        val d = items[index]
        Row(
            Modifier.fillMaxWidth().tap(scale = 1f) {
                Haptic.selection()
                onPick(d)
            }.padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DocIconView(icon = d.icon, size = 18.dp)
            Text(d.displayTitle, maxLines = 1, style = Type.sans(16.sp, color = Palette.ink))
        }
    }
}
