/*
 * Draws one chip per sort field; the active chip shows and flips the sort direction, while any
 * other chip switches the store's sort field.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

/** filter sheet: sort chips */
internal class SortFilterChips(
    private val store: TicketsStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (k in TicketsStore.SortField.entries) {
            val active = store.sortField == k
            // Only the active chip gets an arrow: active and descending gives the label followed
            // by " ↓".
            val label = k.label + if (active) (if (store.ascending) " ↑" else " ↓") else ""
            SupportChip(label, active, onClick = {
                if (active) store.ascending = !store.ascending
                else {
                    store.sortField = k
                    // Switching fields resets direction: CreatedAt starts descending (ascending =
                    // false), every other field starts ascending.
                    store.ascending = (k != TicketsStore.SortField.CreatedAt)
                }
            })
        }
    }
}
