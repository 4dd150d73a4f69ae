/*
 * Draws one chip per store category; selection is read from the store's category filter by id, and
 * each click writes the toggled filter back to the store.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

/** filter sheet: category chips */
internal class CategoryFilterChips(
    private val store: TicketsStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (c in store.categories) {
            SupportChip(c.name, store.categoryFilter.contains(c.id), c.color, onClick = {
                store.categoryFilter = store.categoryFilter.toggled(
                    c.id
                )
            })
        }
    }
}
