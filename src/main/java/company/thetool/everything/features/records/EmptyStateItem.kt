/*
 * Renders the list item shown when a record list has no rows. Whether the store's query is active
 * decides between a no-match message and the full empty state.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Type

@Composable
internal fun LazyItemScope.EmptyStateItem(
    store: RecordListStore,
    entity: RecordEntity,
    showCreate: MutableState<Boolean>
) {
    // With an active query nothing matched the filters; otherwise the list is truly empty.
    if (store.query.isActive) {
        // Only RecordEntity.Person gets the people wording, and every other entity value falls
        // through to the companies message.
        Text(
            if (entity == RecordEntity.Person) "No people match your filters." else "No companies match your filters.",
            Modifier.fillMaxWidth().padding(vertical = 32.dp),
            textAlign = TextAlign.Center,
            style = Type.secondary
        )
    } else {
        // The empty state's action only sets the caller-owned showCreate flag to true. Nothing in
        // this item ever sets it back to false.
        EmptyState(
            entity,
            { showCreate.value = true }
        )
    }
}
