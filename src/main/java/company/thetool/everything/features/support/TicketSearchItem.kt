/*
 * Puts a search field in a lazy list that shows store.search and writes whatever onSearch reports
 * back into store.search.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Metrics

/** Lazy-list item: search field bound to the store's search text. */
internal class TicketSearchItem(private val store: TicketsStore) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This item keeps no state of its own. Both reading and writing go through store.search,
        // with the gutter on both sides and 8 dp below.
        SupportSearchField(
            "Search tickets…",
            store.search,
            Modifier.padding(horizontal = Metrics.gutter).padding(bottom = 8.dp),
            onSearch = { store.search = it },
        )
    }
}
