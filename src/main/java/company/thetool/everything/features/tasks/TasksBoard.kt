package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import java.time.Instant

import kotlin.comparisons.maxOf
import kotlin.math.roundToInt

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The task board: one horizontal, snapping strip of columns. A card can be
 * held and dragged to another column; while it is held it floats above the
 * strip, and parking it near a strip edge pages the strip toward that edge.
 */
@Composable
internal fun TasksBoard(
    columns: List<TaskSection>,
    onOpen: (TaskItem) -> Unit,
    onMarker: (TaskItem) -> Unit,
    onRecord: (TaskRecordRef) -> Unit,
    onDrop: (String, String, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Drag state lives here so the columns, the floating card and the edge
    // paging all share it.
    val gripDrag = remember { mutableStateOf<CardDrag?>(null) }
    val frames = remember { mutableStateMapOf<String, Rect>() }
    val cardFrames = remember { mutableStateMapOf<String, Rect>() }
    val origin = remember { mutableStateOf(Offset.Zero) }
    val width = remember { mutableStateOf(0f) }
    val edgeJob = remember { mutableStateOf<Job?>(null) }

    // Origin and width are refreshed on every layout pass. Edge paging and the floating card
    // offset both read them.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .onGloballyPositioned { c ->
                val r = c.boundsInRoot()
                setOrigin(origin, r.topLeft)
                setWidth(width, r.width)
            },
    ) {
        val strip = this

        // Column width: the viewport less both gutters and a 28 dp peek.
        val columnWidth = strip.maxWidth - Metrics.gutter * 2 - 28.dp

        // Flings snap to a column.
        val fling = rememberSnapFlingBehavior(listState)
        // Read from snapshot state, so holding or dropping a card recomposes and toggles user
        // scrolling.
        val scrollingEnabled = dragOf(gripDrag) == null

        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = Metrics.gutter),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            flingBehavior = fling,
            // User scrolling is off while a card is held.
            userScrollEnabled = scrollingEnabled,
        ) {
            // Keys must be unique column ids. Keying by id keeps each column's item state with its
            // column when the list order changes.
            items(columns.size, key = { columns[it].id }) { idx ->
                TasksBoardColumn(
                    idx,
                    columns,
                    columnWidth,
                    gripDrag,
                    frames,
                    onDrop,
                    scope,
                    listState,
                    cardFrames,
                    edgeJob,
                    origin,
                    width,
                    onOpen,
                    onMarker,
                    onRecord,
                )
            }
        }

        // Declared after the LazyRow in the same box, so the floating card draws above the
        // columns.
        val d = dragOf(gripDrag)
        if (d != null) {
            val density = LocalDensity.current
            Box(
                Modifier
                    // Finger-relative: the grabbed point stays under the
                    // finger, minus the strip origin in root space.
                    .offset {
                        // d.location is in root space, but the offset is applied inside the strip.
                        // With location.x 500, grab.x 40 and origin.x 16, the card sits at x 444.
                        // The values are read inside the offset lambda, so they are applied at
                        // layout.
                        IntOffset(
                            (d.location.x - d.grab.x - originOf(origin).x).roundToInt(),
                            (d.location.y - d.grab.y - originOf(origin).y).roundToInt(),
                        )
                    }
                    .width(with(density) { d.size.width.toDp() })
                    .rotate(1.5f)
                    .scale(1.03f)
                    .shadow(
                        16.dp,
                        ContinuousShape(14.dp),
                        ambientColor = Color.Black.copy(alpha = 0.18f),
                    ),
            ) { BoardCard(d.task) }
        }
    }
}

/** A task card: stage marker, sentence, context, type glyph and due date.
 * Also drawn floating while a card is held.
 *
 * @param item the task to show.
 * @param onOpen called on a tap on the card; null leaves the card inert.
 * @param onMarker called on a tap on the stage marker; null leaves the
 *   marker inert.
 * @param onRecord passed on to the sentence for its record links.
 */
@Composable
internal fun BoardCard(item: TaskItem, onOpen: (() -> Unit)? = null, onMarker: (() -> Unit)? = null, onRecord: ((TaskRecordRef) -> Unit)? = null) {
    // The sentence is rebuilt only when item changes.
    val sentence = remember(item) { TaskSentence(item) }
    // Closed cards are drawn faded.
    val base = Modifier.fillMaxWidth()
        .clip(ContinuousShape(14.dp))
        .background(Palette.ground)
        .alpha(if (item.isClosed) 0.60f else 1f)
        .let { if (onOpen != null) it.tap(scale = 0.99f, onClick = { onOpen() }) else it }
    Row(
        base.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The stage marker has its own tap target so the card body stays
        // the open target.
        Box(
            Modifier.size(28.dp).clip(CircleShape)
                .let { if (onMarker != null) it.tap(scale = 1f, onClick = { onMarker() }) else it },
            contentAlignment = Alignment.Center,
        ) { TaskStageMarker(item.status) }
        Column(
            Modifier.weight(1f).padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The flag is keyed on status "complete" alone, not on isClosed.
            TaskSentenceView(sentence, item.status == "complete", 14f, onRecord = onRecord)
            sentence.context?.let {
                Text(
                    it,
                    maxLines = 2,
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                TaskTypeGlyph(item.taskType, 14.dp)
                // The due chip: a relative "when", red once past due.
                val due = item.due
                // Closed cards never show a due chip. Overdue is judged against the clock at
                // composition, so the colour only updates on recomposition.
                if (due != null && !item.isClosed) {
                    Text(
                        TaskDueBucket.shortWhen(due),
                        style = Type.sans(12.sp,
                            color = if (due.isBefore(Instant.now())) Palette.danger else Palette.secondary),
                    )
                }
            }
        }
        // Inside spacedBy(8.dp) this adds one more 8 dp gap after the text column.
        Spacer(Modifier.width(0.dp))
    }
}

private fun dragOf(s: MutableState<CardDrag?>): CardDrag? = s.value
private fun originOf(s: MutableState<Offset>): Offset = s.value
private fun setOrigin(s: MutableState<Offset>, v: Offset) { s.value = v }
private fun setWidth(s: MutableState<Float>, v: Float) { s.value = v }

/** Edge paging while a card is held: when [x] (root coordinates) lies
 * within 90 px of either strip edge, wait 0.7 s and page the strip one
 * column toward that edge, repeating while the card stays held there.
 * Leaving the edge band cancels the paging. */
internal fun pageAtEdge(
    scope: CoroutineScope,
    origin: MutableState<Offset>,
    gripWidth: MutableState<Float>,
    edgeJob: MutableState<Job?>,
    listState: LazyListState,
    columns: List<TaskSection>,
    gripDrag: MutableState<CardDrag?>,
    x: Float,
) {
    // x is in root coordinates, so the strip origin is taken off to make it strip-relative.
    val rel = x - originOf(origin).x
    val edge = when {
        rel < 90f -> -1
        // The 90 is raw pixels, not dp. With a 1080 px strip, the right band is rel > 990.
        rel > widthOf(gripWidth) - 90 -> 1
        else -> 0
    }
    // Leaving the edge band is the only thing that clears a running job from outside, so a new
    // paging job can start only after the card has been back in the middle band or the job has
    // ended.
    if (edge == 0) { edgeJob.value?.cancel(); edgeJob.value = null; return }
    if (edgeJob.value != null) return // already paging toward this edge
    // Every exit path of the job resets edgeJob to null, so a later entry into an edge band can
    // launch again.
    edgeJob.value = scope.launch {
        // The card may have been dropped before the coroutine first runs.
        if (dragOf(gripDrag) == null) { edgeJob.value = null; return@launch }
        delay(700L)
        while (true) {
            // The next column is counted from the first visible one. With first visible 2, the
            // left edge pages to 1 and the right edge to 3. Past either end of the columns the
            // paging stops.
            val i = listState.firstVisibleItemIndex + edge
            if (i !in columns.indices) { edgeJob.value = null; return@launch }
            listState.animateScrollToItem(i)
            // Checked after the scroll because the card can be dropped while the animation runs.
            if (dragOf(gripDrag) == null) { edgeJob.value = null; return@launch }
            delay(700L)
        }
    }
}
private fun widthOf(s: MutableState<Float>): Float = s.value
internal fun setDrag(s: MutableState<CardDrag?>, v: CardDrag?) { s.value = v }
internal fun setEdgeJob(s: MutableState<Job?>, v: Job?) { s.value = v }

/** Target slot in [sectionId]'s column: the number of its cards, other
 * than the moving one, whose centre lies above [targetY]. Cards without a
 * known frame count as below.
 */
internal fun slot(
    columns: List<TaskSection>,
    frames: SnapshotStateMap<String, Rect>,
    sectionId: String,
    targetY: Float,
    movingId: String,
): Int =
    columns.firstOrNull { it.id == sectionId }?.let {
        // With cards A, B and C centred at y 100, 300 and 500, moving B with targetY 350 gives
        // slot 1. Only A counts, and C lies below. An unknown section gives 0.
        it.tasks.filter { t -> t.id != movingId }
            .count { t -> (frames[t.id]?.center?.y ?: Float.MAX_VALUE) < targetY }
    } ?: 0

/** The dashed placeholder that opens where a held card would land; at
 * least 56 dp tall. */
@Composable
internal fun Gap(px: Float) {
    val density = LocalDensity.current
    Box(
        Modifier.fillMaxWidth()
            .height(maxOf(with(density) { px.toDp() }, 56.dp))
            .drawDashed(Palette.ink.copy(alpha = 0.18f)),
    )
}

private fun Modifier.drawDashed(color: Color): Modifier = drawBehind {
    // The rectangle is inset by half the stroke so the whole 1.5 dp line stays inside the box.
    val stroke = 1.5f.dp.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius(14.dp.toPx()),
        style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
            ),
        ),
    )
}
