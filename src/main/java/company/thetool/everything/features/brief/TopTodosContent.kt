package company.thetool.everything.features.brief

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Motion

// Column content of the Top-to-dos section, one row per open to-do.
@Composable
internal fun ColumnScope.TopTodosContent(
    store: BriefStore,
    openSwipe: MutableState<String?>,
    noting: MutableState<NoteRequest?>,
    editing: MutableState<EditRequest?>,
) {
    // animateContentSize with Motion.smooth() animates the column's height as the list of open
    // to-dos grows or shrinks.
    Column(
        modifier =
            Modifier
                .bleedHorizontal(10.dp)
                .animateContentSize(Motion.smooth()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for (todo in store.openTodos) {
            key(todo.id) {
                // Every row gets the same openSwipe state, which holds a String id or null.
                TodoRow(
                    todo = todo,
                    store = store,
                    openSwipeId = openSwipe,
                    onNote = { noting.value = it },
                    onEdit = { editing.value = it },
                )
            }
        }
    }
}
