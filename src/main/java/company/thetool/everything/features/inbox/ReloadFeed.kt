package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

// Reloads the feed for the current filters.
internal suspend fun reloadFeed(state: FeedState, onlyLinked: MutableState<Boolean>) {
    // A forced sync refresh runs first, then the feed reloads with the current filter (onlyLinked
    // is read when called).
    InboxSync.refresh(force = true)
    state.reload(onlyLinked.value)
}
