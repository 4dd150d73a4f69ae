/*
 * Draws a chip for each product the store lists, marked on when it is in the product filter; a tap
 * stores that filter's toggled result.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable

internal class ProductFilterChips(private val store: CustomersStore) {
    @Composable
    operator fun invoke() {
        for (p in store.products) {
            val on = p in store.productFilter
            SupportChip(p, on, onClick = { store.productFilter = store.productFilter.toggled(p) })
        }
    }
}
