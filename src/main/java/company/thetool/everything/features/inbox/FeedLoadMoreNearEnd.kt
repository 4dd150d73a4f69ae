package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

// Fetches the next page once the visible index is within 8 rows of the end.
internal suspend fun loadMoreNearEnd(
    index: Int,
    list: List<InboxConversation>?,
    state: FeedState,
    onlyLinked: MutableState<Boolean>
) {
    // A null list never loads; with 20 rows, any index from 12 triggers loadMore.
    if (list != null && index >= list.size - 8) {
        state.loadMore(onlyLinked.value)
    }
}
