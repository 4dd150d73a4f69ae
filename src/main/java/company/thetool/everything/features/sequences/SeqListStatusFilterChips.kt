/*
 * Renders one filter chip per entry in SeqListStore.statusOptions inside a FlowRow; the selected
 * state lives only in store.statusFilter, which each chip reads for its highlight and replaces
 * when tapped.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

internal class SeqListStatusFilterChips(private val store: SeqListStore) {
    @Composable
    fun FlowRowScope.Content() {
        for ((id, label) in SeqListStore.statusOptions) {
            SeqFilterChip(
                title = label,
                selected = id in store.statusFilter,
                onClick = {
                    store.statusFilter = if (id in store.statusFilter) {
                        // A tap assigns a new collection with this id removed or added, so tapping
                        // an already selected status drops it from the filter.
                        store.statusFilter - id
                    } else {
                        store.statusFilter + id
                    }
                },
            )
        }
    }
}
