/*
 * Shows a note in a lazy list saying tickets could not be loaded, with the store's failure text as
 * the detail.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote

/** Lazy-list item: note shown when loading tickets failed. */
internal class FailureItem(private val store: TicketsStore) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The detail is whatever store.failure holds when this item composes.
        EmptyNote("Couldn't load tickets", store.failure)
    }
}
