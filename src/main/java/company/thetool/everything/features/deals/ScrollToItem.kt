package company.thetool.everything.features.deals

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls a page's horizontal row to one item. */
internal suspend fun scrollToItem(rowState: LazyListState, index: Int) =
    rowState.animateScrollToItem(index)
