/*
 * Stacks one PushCard for each entry of the store's push list in a column with 12 dp gaps.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Column content of the push-forward section, one card per push entry.
@Composable
internal fun ColumnScope.PushContent(
    store: BriefStore,
    noting: MutableState<NoteRequest?>,
    editing: MutableState<EditRequest?>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The push list is read on each composition, and an empty list leaves the column with no
        // cards.
        for (push in store.payload.push) {
            // All cards share the same note and edit states, so a later callback replaces any
            // earlier request.
            PushCard(
                push = push,
                store = store,
                onNote = { noting.value = it },
                onEdit = { editing.value = it },
            )
        }
    }
}
