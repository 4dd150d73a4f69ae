package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * List item that renders the pinned views bar for the store.
 */
class PinnedViewsBarItem(private val store: RecordListStore) {
    /**
     * Content extends LazyItemScope, so it is callable only inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        PinnedViewsBar(store)
    }
}
