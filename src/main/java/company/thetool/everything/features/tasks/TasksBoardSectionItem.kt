/*
 * Renders one column of a task board inside a lazy list, with a header, its cards and placeholders
 * for drag and drop. One TasksBoardSectionItem is built with the board's shared state and invoked
 * once per item index. Each call reads the current CardDrag from dragState, puts the column's and
 * each card's layout rectangles into the shared frame maps, and attaches a drag gesture to every
 * card. The gestures and frame trackers write into that shared state, and the next recomposition
 * reads it back to choose the highlighted column and where the gap goes.
 */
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.input.pointer.pointerInput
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
 * Holds the state that every column of the board shares, so one instance can be invoked for each
 * column index; items is indexed directly, so the index must be within its bounds.
 */
internal class TasksBoardSectionItem(
    private val items: List<TaskSection>,
    private val columnWidth: Dp,
    private val dragState: MutableState<CardDrag?>,
    private val columnFrames: SnapshotStateMap<String, Rect>,
    private val columns: List<TaskSection>,
    private val onDrop: (String, String, String?) -> Unit,
    private val scope: CoroutineScope,
    private val rowState: LazyListState,
    private val cardFrames: SnapshotStateMap<String, Rect>,
    private val edgeJobState: MutableState<Job?>,
    private val originState: MutableState<Offset>,
    private val widthState: MutableState<Float>,
    private val onOpen: (TaskItem) -> Unit,
    private val onMarker: (TaskItem) -> Unit,
    private val onRecord: (TaskRecordRef) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Copies the fields into locals, so the lambdas below capture these values rather than the
        // instance.
        val dragState = dragState
        val columnFrames = columnFrames
        val columns = columns
        val onDrop = onDrop
        // This local shadows the LazyItemScope parameter, so scope in the rest of the body always
        // means the CoroutineScope.
        val scope = this.scope
        val rowState = rowState
        val cardFrames = cardFrames
        val edgeJobState = edgeJobState
        val originState = originState
        val widthState = widthState
        val onOpen = onOpen
        val onMarker = onMarker
        val onRecord = onRecord
        val column = items[index]
        val drag = dragState.value
        // True only while a drag is active and its column equals this column's id; it drives the
        // tint, hides the empty text and enables the gaps.
        val dragging = drag != null && drag.column == column.id
        // The card being dragged is left out of its column's list.
        val tasks = column.tasks.filter { it.id != drag?.task?.id }
        Column(
            modifier = Modifier.width(columnWidth),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = column.label,
                    style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink),
                )
                // Counts column.tasks rather than the filtered list, so the number still includes
                // a card that is being dragged.
                Text(
                    text = column.tasks.size.toString(),
                    style = Type.sans(13.sp, color = Palette.tertiary),
                )
            }
            // The body is tinted with oat at 70% alpha while it is the drag's column, and it keeps
            // at least 120dp of height even with no cards.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp)
                    .clip(ContinuousShape(20.dp))
                    .background(if (dragging) Palette.oat.copy(alpha = 0.7f) else Palette.chipFill)
                    .onGloballyPositioned(
                        remember(column) {
                            // Remembered per column, so the positioning callback is rebuilt only
                            // when the column changes; Compose passes it this body's layout
                            // coordinates after each placement.
                            columnFrameTracker(
                                columnState = columnFrames,
                                column = column,
                            )
                        },
                    )
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // While dragging over an empty column, the text is skipped so the trailing gap
                // fills the space instead: with no tasks the loop draws nothing, and any index of
                // zero or more meets the trailing check.
                if (tasks.isEmpty() && !dragging) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(72.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = column.empty,
                            style = Type.sans(13.sp, color = Palette.tertiary),
                        )
                    }
                }
                // The gap goes before the card whose position matches drag.index: with three
                // remaining tasks and an index of 1, it sits between the first and second card.
                tasks.forEachIndexed { order, task ->
                    if (dragging && drag.index == order) Gap(drag.size.height)
                    // Remembered per task, so each card's frame callback is rebuilt only when its
                    // task changes.
                    val onGloballyPositioned = remember(task) {
                        cardFrameTracker(
                            cardState = cardFrames,
                            task = task,
                        )
                    }
                    // The gesture is rebuilt only when one of these keys changes; the other state
                    // holders it receives are not keys.
                    val gesture = remember(
                        task,
                        column,
                        columns,
                        onDrop,
                        scope,
                        rowState,
                    ) {
                        cardDragGesture(
                            cardState = cardFrames,
                            task = task,
                            column = column,
                            dragState = dragState,
                            columns = columns,
                            onDrop = onDrop,
                            edgeJobState = edgeJobState,
                            columnState = columnFrames,
                            scope = scope,
                            originState = originState,
                            widthState = widthState,
                            rowState = rowState,
                        )
                    }
                    // pointerInput is keyed by task.id and gesture, so the pointer coroutine
                    // restarts whenever a new gesture is remembered for the card.
                    Box(
                        modifier = Modifier
                            .onGloballyPositioned(onGloballyPositioned)
                            .pointerInput(task.id, gesture) {
                                gesture(this)
                            },
                    ) {
                        // Remembering the wrappers keeps the same lambda instances across
                        // recompositions while onOpen, onMarker and task stay the same.
                        val onClick = remember(onOpen, task) { { onOpen(task) } }
                        val onLongPress = remember(onMarker, task) { { onMarker(task) } }
                        BoardCard(
                            item = task,
                            onOpen = onClick,
                            onMarker = onLongPress,
                            onRecord = onRecord,
                        )
                    }
                }
                // An index at or past the end of the filtered list, for example 3 with three
                // tasks, puts the gap after the last card.
                if (dragging && drag.index >= tasks.size) Gap(drag.size.height)
            }
        }
    }
}
