/*
 * A lazy-list item that shows the FeedEmpty view for the given feed state.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.FeedEmptyItem(
    state: FeedState
) {
    FeedEmpty(state)
}
