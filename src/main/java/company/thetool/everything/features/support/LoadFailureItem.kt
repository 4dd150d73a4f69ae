/*
 * Draws a lazy-list note saying customers couldn't be loaded, with the store's failure value as
 * its detail.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote

private class LoadFailureItem(private val store: CustomersStore) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyNote("Couldn't load customers", store.failure)
    }
}
