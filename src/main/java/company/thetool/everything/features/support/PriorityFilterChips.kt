/*
 * Draws chips from TicketPriority.all rather than store data; selection checks each priority value
 * in the store's priority filter, and a click stores the toggled filter.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

/** filter sheet: priority chips */
internal class PriorityFilterChips(
    private val store: TicketsStore,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (p in TicketPriority.all) {
            SupportChip(p.label, store.priorityFilter.contains(p.value), p.color, onClick = {
                store.priorityFilter = store.priorityFilter.toggled(
                    p.value
                )
            })
        }
    }
}
