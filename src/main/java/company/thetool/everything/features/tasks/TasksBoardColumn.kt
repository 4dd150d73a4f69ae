package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * One board column ([TasksBoard]): its header and count, then its cards, each held-and-dragged
 * through [detectCardDragGesture]; while a drag targets this column a gap marks the drop spot.
 */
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
) {
    val column = columns[index]
    val drag = dragState.value
    val dragging = drag != null && drag.column == column.id
    val tasks = column.tasks.filter { it.id != drag?.task?.id }
    Column(Modifier.width(columnWidth), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(column.label, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
            Text(column.tasks.size.toString(), style = Type.sans(13.sp, color = Palette.tertiary))
        }
        Column(
            Modifier.fillMaxWidth()
                .heightIn(min = 120.dp)
                .clip(ContinuousShape(20.dp))
                .background(if (dragging) Palette.oat.copy(alpha = 0.7f) else Palette.cardTile)
                .onGloballyPositioned(remember(column) { ColumnBoundsReporter(columnFrames, column) })
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (tasks.isEmpty() && !dragging) {
                Box(Modifier.fillMaxWidth().height(72.dp), contentAlignment = Alignment.Center) {
                    Text(column.empty, style = Type.sans(13.sp, color = Palette.tertiary))
                }
            }
            tasks.forEachIndexed { order, task ->
                if (dragging && drag!!.index == order) Gap(drag.size.height)
                Box(
                    Modifier
                        .onGloballyPositioned(remember(task) { CardBoundsReporter(cardFrames, task) })
                        .pointerInput(task.id, column, columns) {
                            detectCardDragGesture(
                                cardFrames, task, column, dragState, columns, onDrop, edgeJobState,
                                columnFrames, scope, originState, widthState, rowState,
                            )
                        },
                ) {
                    BoardCard(task, onOpen = { onOpen(task) }, onMarker = { onMarker(task) }, onRecord = onRecord)
                }
            }
            if (dragging && drag!!.index >= tasks.size) Gap(drag.size.height)
        }
    }
}
