/*
 * Fills the moving section's column with a single MovingCard built from the shared store.
 */
package company.thetool.everything.features.brief

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Column content of the moving section.
@Composable
internal fun ColumnScope.MovingContent(
    store: BriefStore,
    noting: MutableState<NoteRequest?>,
    editing: MutableState<EditRequest?>,
) {
    // The callbacks only write each note or edit request into the state objects the caller passed
    // in.
    MovingCard(
        store,
        onNote = { noting.value = it },
        onEdit = { editing.value = it },
    )
}
