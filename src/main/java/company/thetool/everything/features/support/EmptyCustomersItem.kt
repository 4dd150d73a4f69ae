/*
 * Draws the empty-state note for the customer list. When the store holds no customers at all, the
 * text points to syncing or marking customers; otherwise it blames the search or filters.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Icon

internal class EmptyCustomersItem(private val store: CustomersStore) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SupportEmpty(
            Icon.navCustomers,
            null,
            if (store.customers.isEmpty())
                "No customers yet. Sync your Stripe data or mark companies as \"Customer\" in Everything."
            else "No customers match your search or filters.",
        )
    }
}
