package company.thetool.everything.features.deals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The deals controls, as a list item. */
@Composable
internal fun LazyItemScope.DealsControlsItem(store: DealsStore) {
    // Thin list-item wrapper; the LazyItemScope receiver is not used here.
    DealsControls(store)
}
