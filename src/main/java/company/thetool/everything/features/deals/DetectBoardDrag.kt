package company.thetool.everything.features.deals

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Long-press drag of a deal card between the board's columns.
internal suspend fun PointerInputScope.detectBoardDrag(
    cardFrames: SnapshotStateMap<String, Rect>,
    deal: DealRecord,
    store: DealsStore,
    dragState: MutableState<BoardDrag?>,
    edgeJobState: MutableState<Job?>,
    columnFrames: SnapshotStateMap<String, Rect>,
    coroutineScope: CoroutineScope,
    boardOriginState: MutableState<Offset>,
    boardWidthState: MutableState<Float>,
    rowState: LazyListState,
    stages: List<DealStage>,
) = detectDragGesturesAfterLongPress(
    onDragStart = DragStartHandler(cardFrames, deal, store, dragState),
    onDrag = DragMoveHandler(
        columnFrames,
        dragState,
        store,
        cardFrames,
        coroutineScope,
        boardOriginState,
        boardWidthState,
        edgeJobState,
        rowState,
        stages,
    ),
    onDragEnd = DragEndHandler(edgeJobState, dragState, store),
    onDragCancel = DragCancelHandler(edgeJobState, dragState),
)
