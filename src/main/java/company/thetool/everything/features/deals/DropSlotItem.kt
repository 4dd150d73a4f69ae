package company.thetool.everything.features.deals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The drop gap, as tall as the dragged card. */
@Composable
private fun LazyItemScope.DropSlotItem(drag: BoardDrag) {
    // Size is captured at drag start and kept unchanged while moving.
    DropSlot(drag.size.height)
}
