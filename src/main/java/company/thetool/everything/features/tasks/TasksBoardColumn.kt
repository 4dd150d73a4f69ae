package company.thetool.everything.features.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** One board column ([TasksBoard]), drawn by [TasksBoardSectionItem]. */
@Composable
internal fun LazyItemScope.TasksBoardColumn(
    index: Int,
    columns: List<TaskSection>,
    columnWidth: Dp,
    dragState: MutableState<CardDrag?>,
    columnFrames: SnapshotStateMap<String, Rect>,
    onDrop: (String, String, String?) -> Unit,
    scope: CoroutineScope,
    rowState: LazyListState,
    cardFrames: SnapshotStateMap<String, Rect>,
    edgeJobState: MutableState<Job?>,
    originState: MutableState<Offset>,
    widthState: MutableState<Float>,
    onOpen: (TaskItem) -> Unit,
    onMarker: (TaskItem) -> Unit,
    onRecord: (TaskRecordRef) -> Unit,
) = TasksBoardSectionItem(
    columns, columnWidth, dragState, columnFrames, columns, onDrop, scope, rowState, cardFrames,
    edgeJobState, originState, widthState, onOpen, onMarker, onRecord,
)(this, index)

/** Records a column's bounds for drop hit-testing ([ColumnBoundsReporter]). */
internal fun columnFrameTracker(columnState: SnapshotStateMap<String, Rect>, column: TaskSection) =
    ColumnBoundsReporter(columnState, column)

/** Records a card's bounds for drag hit-testing ([CardBoundsReporter]). */
internal fun cardFrameTracker(cardState: SnapshotStateMap<String, Rect>, task: TaskItem) =
    CardBoundsReporter(cardState, task)

/** A card's hold-and-drag gesture ([detectCardDragGesture]) for a pointer input block. */
internal fun cardDragGesture(
    cardState: SnapshotStateMap<String, Rect>,
    task: TaskItem,
    column: TaskSection,
    dragState: MutableState<CardDrag?>,
    columns: List<TaskSection>,
    onDrop: (String, String, String?) -> Unit,
    edgeJobState: MutableState<Job?>,
    columnState: SnapshotStateMap<String, Rect>,
    scope: CoroutineScope,
    originState: MutableState<Offset>,
    widthState: MutableState<Float>,
    rowState: LazyListState,
): suspend PointerInputScope.() -> Unit = {
    detectCardDragGesture(
        cardState, task, column, dragState, columns, onDrop, edgeJobState,
        columnState, scope, originState, widthState, rowState,
    )
}
