/*
 * Draws a chip for each of three fixed billing labels, marked on when the label is in the store's
 * billing filter; a tap stores that filter's toggled result.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

internal class BillingFilterChips(private val store: CustomersStore) {
    @Composable
    operator fun invoke() {
        for (m in listOf("Monthly", "Yearly", "Monthly, Yearly")) {
            val on = m in store.billingFilter
            SupportChip(m, on, onClick = { store.billingFilter = store.billingFilter.toggled(m) })
        }
    }
}
