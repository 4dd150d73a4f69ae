/*
 * Applies any saved scroll position to the horizontal list and clears it. It then streams the
 * first visible index, that item's offset and the last visible index into
 * MtgTimeGridRecutCollector, which may call onRecut and save a new position.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import java.time.LocalDate

private suspend fun collectRecut(
    hState: LazyListState,
    days: List<LocalDate>,
    onRecut: (Int) -> Unit,
    pendingScroll: MutableState<Pair<Int, Int>?>
) {
    val pending = pendingScroll.value
    if (pending != null) {
        // A negative saved index is clamped to 0, so the list is never asked to scroll before its
        // first item.
        hState.scrollToItem(pending.first.coerceAtLeast(0), pending.second)
        pendingScroll.value = null
    }
    snapshotFlow { Triple(hState.firstVisibleItemIndex, hState.firstVisibleItemScrollOffset, hState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) }
        .collect(MtgTimeGridRecutCollector(hState, days, onRecut, pendingScroll))
}
