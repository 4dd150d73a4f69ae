/*
 * Runs on each drag delta: it advances the pointer's root-space location, picks the column whose
 * horizontal span holds it, recomputes the slot index from card frames, fires a selection haptic
 * when the target changes, and passes the new x to edge paging.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.foundation.lazy.LazyListState

import company.thetool.everything.ui.kit.Haptic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Follows the drag, recomputing target column/index and handing the pointer x to edge paging. */
internal class CardDragMove(
    private val columnFrames: SnapshotStateMap<String, Rect>,
    private val dragState: MutableState<CardDrag?>,
    private val columns: List<TaskSection>,
    private val cardFrames: SnapshotStateMap<String, Rect>,
    private val scope: CoroutineScope,
    private val originState: MutableState<Offset>,
    private val widthState: MutableState<Float>,
    private val edgeJobState: MutableState<Job?>,
    private val rowState: LazyListState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        val drag = dragState.value ?: return
        // The offset is the delta since the last event, so adding it to the stored location
        // accumulates the path.
        val location = drag.location + offset
        // Only x is tested; if the pointer lies between or outside all columns, the drag keeps its
        // previous column.
        val column = columnFrames.entries.firstOrNull {
            location.x in it.value.left..it.value.right
        }?.key ?: drag.column
        val index = slot(columns, cardFrames, column, location.y, drag.task.id)
        // Fires only when the target moves.
        if (column != drag.column || index != drag.index) Haptic.selection()
        dragState.value = drag.copy(location = location, column = column, index = index)
        pageAtEdge(scope, originState, widthState, edgeJobState, rowState, columns, dragState, location.x)
    }
}
