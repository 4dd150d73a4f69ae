package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

// Reloads the feed for the current filters.
internal suspend fun reloadFeed(state: FeedState, onlyLinked: MutableState<Boolean>) {
    // Reads onlyLinked when called, so the current value is used.
    state.reload(onlyLinked.value)
}
