/*
 * Animates a lazy list until the item at index is in view.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToMessage(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}
