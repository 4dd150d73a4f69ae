/*
 * Shows one chip per store status, where only the label uppercases the first character ("active"
 * shows "Active"). The filter and membership check use the raw string.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

@Composable
internal fun CustomersStatusChips(store: CustomersStore) {
    store.statuses.forEach { s ->
        SupportChip(s.replaceFirstChar { it.uppercase() }, s in store.statusFilter) {
            store.statusFilter = store.statusFilter.toggled(s)
        }
    }
}
