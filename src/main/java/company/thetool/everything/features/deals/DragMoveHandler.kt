/*
 * Updates an active board drag on each pointer move. It adds the move delta to the drag location
 * and picks the column whose captured horizontal bounds contain the new x. It then takes the
 * insertion index in that column from slot, using the card frames and the pointer's y. Finally it
 * passes the root x to pageAtEdge, along with the row state and the shared edge-job slot. It
 * writes only through dragState, which DragEndHandler later commits.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange

import company.thetool.everything.ui.kit.Haptic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DragMoveHandler(
    private val columnFrames: SnapshotStateMap<String, Rect>,
    private val dragState: MutableState<BoardDrag?>,
    private val store: DealsStore,
    private val cardFrames: SnapshotStateMap<String, Rect>,
    private val coroutineScope: CoroutineScope,
    private val boardOriginState: MutableState<Offset>,
    private val boardWidthState: MutableState<Float>,
    private val edgeJobState: MutableState<Job?>,
    private val rowState: LazyListState,
    private val stages: List<DealStage>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // The change is consumed before the null check, so moves are claimed even when no drag
        // record exists.
        change.consume()
        // The drag record is null when DragStartHandler found no frame for the card, so the move
        // is ignored.
        val drag = dragState.value ?: return
        val location = drag.location + offset

        // Resolve the column under the drag position's x coordinate.
        var stage = drag.stage
        // The first column in map iteration order whose span holds x wins. For example, x=250
        // matches a column spanning 200..400. An x in a gap between columns keeps the current
        // stage.
        val column = columnFrames.entries.firstOrNull { (_, bounds) ->
            location.x in bounds.left..bounds.right
        }?.key
        if (column != null && column != stage) {
            Haptic.selection()
            stage = column
        }

        dragState.value = drag.copy(
            location = location,
            stage = stage,
            index = slot(
                store = store,
                cardFrames = cardFrames,
                stage = stage,
                pointerY = location.y,
                draggedId = drag.deal.id,
            ),
        )

        pageAtEdge(
            coroutineScope = coroutineScope,
            boardOriginState = boardOriginState,
            boardWidthState = boardWidthState,
            edgeJobState = edgeJobState,
            rowState = rowState,
            stages = stages,
            dragStateState = dragState,
            pointerRootX = location.x,
        )
    }
}
