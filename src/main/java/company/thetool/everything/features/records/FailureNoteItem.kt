/*
 * Lazy-list item that reports a load failure for the entity's plural noun and passes store.failure
 * on to EmptyNote.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote

@Composable
internal fun LazyItemScope.FailureNoteItem(
    entity: RecordEntity,
    store: RecordListStore
) {
    EmptyNote("Couldn't load " + entity.pluralNoun, store.failure)
}
