/*
 * Wraps WaitingOnYou as a lazy list item, passing through the store and the shared openSwipe state
 * without adding any layout of its own.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "Waiting on you" list item. */
internal class WaitingOnYouItem(
    private val store: BriefStore,
    private val openSwipe: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        WaitingOnYou(store, openSwipe)
    }
}
