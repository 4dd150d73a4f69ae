/*
 * On each emission, whose pair it ignores, scrolls the list to its last item. It does so only when
 * the view is near the bottom, the tracked last height is above the viewport less 60, and the
 * viewport has a size.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToLatestCollector(
    private val list: LazyListState,
    private val lastHeight: MutableIntState,
    private val viewport: MutableIntState,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val info = list.layoutInfo
        val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
        // With 10 items, the view counts as near the bottom when the last visible index is 8 or 9.
        val nearBottom = lastVisible >= info.totalItemsCount - 2
        val overflowing = lastHeight.intValue > viewport.intValue - 60
        if (nearBottom && overflowing && viewport.intValue > 0) {
            list.scrollToItem(info.totalItemsCount - 1)
        }
    }
}
