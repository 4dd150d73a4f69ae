/*
 * Shows the move picker for the row whose id is rid, marking the page that row already links to.
 * Dismissing or picking a target clears movingRow; a pick then moves the row in the given scope.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DocPageMoveSheet(
    store: DocEditorStore,
    scope: CoroutineScope,
    rid: String,
    movingRow: MutableState<String?>,
) {
    DocMovePicker(
        docId = store.docId,
        linked = store.blocks.firstOrNull { it.id == rid }?.pageId,
        onDismiss = { setMovingRow(movingRow, null) },
        onPick = { target ->
            setMovingRow(movingRow, null)
            scope.launch { store.moveTo(rid, target.id, target.displayTitle) }
        },
    )
}
