/*
 * Forces an InboxSync refresh, then reloads the feed with the current linked-only flag.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

private suspend fun reloadFeed(
    state: FeedState,
    onlyLinked: MutableState<Boolean>
) {
    InboxSync.refresh(force = true)
    state.reload(onlyLinked.value)
}
