/*
 * Shows an empty note for a failed deal load, passing along the store's failure.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote

@Composable
internal fun LazyItemScope.DealsFailureItem(store: DealsStore) {
    EmptyNote("Couldn't load deals", store.failure)
}
