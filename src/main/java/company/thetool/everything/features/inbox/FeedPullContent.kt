/*
 * Draws the feed inside a BoxScope by passing every argument unchanged to FeedRows. openRow and
 * onlyLinked stay the caller's mutable state, so any writes made there reach the caller.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun BoxScope.FeedPullContent(
    state: FeedState,
    tab: InboxTab,
    openRow: MutableState<String?>,
    onlyLinked: MutableState<Boolean>,
    padding: PaddingValues
) {
    FeedRows(
        state = state,
        tab = tab,
        openRow = openRow,
        onlyLinked = onlyLinked,
        padding = padding
    )
}
