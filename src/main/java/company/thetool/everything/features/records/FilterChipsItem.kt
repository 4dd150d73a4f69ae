/*
 * Wraps FilterChips(store) so the shared store's chips sit as one lazy-list item.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.FilterChipsItem(store: RecordListStore) {
    FilterChips(store)
}
