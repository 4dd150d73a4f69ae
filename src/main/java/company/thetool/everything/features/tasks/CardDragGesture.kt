package company.thetool.everything.features.tasks

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Installs long-press card drag. Coordinates are root-space; the card's root-space
 * topLeft is captured at grab time so the dragged card follows the finger.
 * Dropping moves the card into the hovered column, before the card at the target slot.
 */
internal suspend fun PointerInputScope.detectCardDragGesture(
    cardFrames: SnapshotStateMap<String, Rect>,
    task: TaskItem,
    column: TaskSection,
    dragState: MutableState<CardDrag?>,
    columns: List<TaskSection>,
    onDrop: (taskId: String, targetSectionId: String, beforeTaskId: String?) -> Unit,
    edgeJobState: MutableState<Job?>,
    columnFrames: SnapshotStateMap<String, Rect>,
    scope: CoroutineScope,
    originState: MutableState<Offset>,
    widthState: MutableState<Float>,
    rowState: LazyListState,
) = detectDragGesturesAfterLongPress(
    onDragStart = CardDragStart(cardFrames, task, column, dragState),
    onDrag = CardDragMove(
        columnFrames, dragState, columns, cardFrames, scope,
        originState, widthState, edgeJobState, rowState,
    ),
    onDragCancel = CardDragCancel(edgeJobState, dragState),
    onDragEnd = CardDragEnd(columns, onDrop, edgeJobState, dragState),
)
