package company.thetool.everything.ui.kit

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The horizontal scroll shared by a pinned table's header and rows. */
@Composable
fun rememberPinnedTableScroll(): PinnedTableScroll = remember { PinnedTableScroll() }

/**
 * Lays out [rows] as a table: a cell frozen on the left ([pin]) and the remaining columns ([cells]) in a strip that
 * scrolls horizontally with [scroll]. Each row is its own rounded fill.
 */
fun <T> LazyListScope.pinnedTable(
    rows: List<T>,
    key: (T) -> Any,
    scroll: PinnedTableScroll,
    pinWidth: Dp,
    rowHeight: Dp = 64.dp,
    headerHeight: Dp = 36.dp,
    showsHeader: Boolean = true,
    rowFill: @Composable (T) -> Color = { if (it == null) Color.Unspecified else Palette.card },
    onTap: (T) -> Unit,
    /** Called on a long press of a row; null leaves long presses off. */
    onLongPress: ((T) -> Unit)? = null,
    pinHeader: @Composable () -> Unit = {},
    header: @Composable RowScope.() -> Unit,
    pin: @Composable (T) -> Unit,
    cells: @Composable RowScope.(T) -> Unit,
) {
    // The header key is fixed. Two pinned tables showing headers in one lazy list would repeat it,
    // and lazy lists reject duplicate keys.
    if (showsHeader)
        stickyHeader("pinned-header") {
            Row(
                Modifier.fillMaxWidth().height(headerHeight).background(Palette.ground),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header repeats the rows' pin width and 8dp gap, so its strip starts where
                // the row strips start and the columns line up.
                Box(Modifier.width(pinWidth).fillMaxHeight(), contentAlignment = Alignment.CenterStart) { pinHeader() }
                Spacer(Modifier.width(8.dp))
                PinnedStrip(scroll, Modifier.weight(1f)) { header() }
            }
        }

    // key must be unique per row and must not equal "pinned-header".
    items(rows.size, key = { key(rows[it]) }) { index ->
        val row = rows[index]
        Row(
            Modifier.fillMaxWidth().height(rowHeight)
                .background(rowFill(row), ContinuousShape(16.dp))
                .tap(
                    pressScale = 1f,
                    pressAlpha = 0.85f,
                    onLongPress = onLongPress?.let { press -> { press(row) } },
                ) { onTap(row) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(pinWidth).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                pin(row)
                // The edge is laid after pin(row), so it draws above the frozen cell's content. It
                // is pushed 16dp right, past the 8dp gap.
                PinnedEdge(scroll, Modifier.align(Alignment.CenterEnd))  // the shadow under the frozen cell
            }
            Spacer(Modifier.width(8.dp))
            PinnedStrip(scroll, Modifier.weight(1f)) { cells(row) }
        }
    }
}

/**
 * The scrolling part of a pinned row: [content] is laid out at its full width, clipped to the strip and shifted by
 * the shared [scroll]. Drags past either end move at a third of the speed; on release the strip glides on and settles
 * within bounds. The widest content measured is recorded in [PinnedTableScroll.content].
 */
@Composable
fun PinnedStrip(
    scroll: PinnedTableScroll,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Dragging right gives a positive delta and lowers the offset. Past either end only a third of
    // the overshoot applies. With maxX at 200, a drag that would reach 230 lands at 210, and one
    // that would reach -30 lands at -10.
    val drag = rememberDraggableState { delta ->
        val released = scroll.x.value - delta
        val target = when {
            released < 0f -> released / 3f
            released > scroll.maxX -> scroll.maxX + (released - scroll.maxX) / 3f
            else -> released
        }
        // snapTo suspends, so each drag delta launches its own jump to the target.
        scope.launch { scroll.x.snapTo(target) }
    }
    // On release the offset glides on by 0.22 of the fling velocity, clamped to 0..maxX. From 100
    // with a velocity of -1000 px/s, the target is 320 before clamping.
    Box(
        modifier
            .fillMaxHeight()
            .clipToBounds()
            .onSizeChanged { size -> scroll.viewport = size.width.toFloat() }
            .draggable(
                state = drag,
                orientation = Orientation.Horizontal,
                onDragStopped = { velocity ->
                    val target = (scroll.x.value - velocity * 0.22f).coerceIn(0f, scroll.maxX)
                    scroll.x.animateTo(target, tween(500))
                },
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            // The cells lay out at their own full width; the box clips them to the viewport.
            Modifier
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(
                        constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity))
                    // content only grows, so it keeps the widest row measured across every strip
                    // sharing this scroll.
                    if (placeable.width > scroll.content) scroll.content = placeable.width.toFloat()
                    // The reported width never exceeds the strip, so the Row does not push its
                    // parent wider. The overflow is placed at 0,0 and moved only by translationX.
                    layout(minOf(placeable.width, constraints.maxWidth), placeable.height) {
                        placeable.placeRelative(0, 0)
                    }
                }
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .graphicsLayer { translationX = -scroll.x.value },
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** The soft shadow shown once the middle columns are scrolled — they pass beneath it, not over the frozen cell. */
@Composable
private fun PinnedEdge(scroll: PinnedTableScroll, modifier: Modifier) {
    // The shadow shows only once the offset passes 1 px. It stays hidden at rest and while
    // bouncing past the left end.
    if (scroll.x.value > 1f)
        Box(
            modifier
                .width(8.dp).fillMaxHeight()
                .graphicsLayer { translationX = 16.dp.toPx() }
                .background(Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.08f), Color.Transparent))),
        )
}

/**
 * A table cell that shows its text and turns into an inline field on tap; the trimmed text is saved when editing ends.
 */
@Composable
fun InlineTextCell(
    value: String,
    placeholder: String = "-",
    style: TextStyle = Type.sans(13.sp),
    // Text color when a value is shown; Unspecified falls back to the ink tone.
    color: Color = Color.Unspecified,
    keyboardType: KeyboardType = KeyboardType.Text,
    // When set, a blank commit is dropped and the old value stays.
    required: Boolean = false,
    onSave: (String) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    // draft is not keyed to value. Every tap resets it from value before editing starts.
    var draft by remember { mutableStateOf(value) }
    fun commit() {
        if (!editing) return   // done and focus loss can both reach this
        editing = false
        val next = draft.trim()
        // A blank required entry is dropped. editing is already false, so the old value shows
        // again.
        if (required && next.isEmpty()) return
        if (next != value) onSave(next)   // unchanged dismisses quietly
    }
    if (editing) {
        // seen lives inside the editing branch, so it starts false each time editing begins.
        var seen by remember { mutableStateOf(false) }
        PlainField(
            value = draft, onValueChange = { draft = it }, placeholder = "", style = style,
            keyboardType = keyboardType, focus = true,
            onFocus = { if (it) seen = true else if (seen) commit() },   // reaching it counts, then losing it closes
            onDone = { commit() },
        )
    } else {
        // An empty value shows the placeholder at 0.3 alpha, whatever color was passed.
        Text(
            value.ifEmpty { placeholder },
            style = style.copy(color =
                if (value.isEmpty()) Palette.ink.copy(alpha = 0.3f)
                else if (color != Color.Unspecified) color else Palette.ink.copy(alpha = 0.75f),
            ),
            maxLines = 1,
            modifier = Modifier.tap(pressScale = 1f) { draft = value; editing = true },
        )
    }
}

/**
 * A loading placeholder with the same layout as [pinnedTable]: [rows] pulsing skeleton rows under the real column
 * headers.
 */
fun LazyListScope.pinnedTableSkeleton(
    scroll: PinnedTableScroll,
    pinWidth: Dp,
    columns: List<SkelColumn>,
    rows: Int = 10,
    thumbnail: Boolean = false,
    logo: Boolean = false,
    checkbox: Boolean = true,
    showsHeader: Boolean = true,
) {
    pinnedTable(
        rows = (0 until rows).toList(),
        key = { "skel-$it" },
        scroll = scroll,
        pinWidth = pinWidth,
        showsHeader = showsHeader,
        onTap = {},
        pinHeader = {
            if (checkbox) Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) { SkelBox() }
        },
        header = { columns.forEach { column -> PinnedTableStyle.Head(column.title, column.width) } },
        pin = {
            SkeletonPulse {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (checkbox) Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) { SkelBox() }
                    if (thumbnail) SkelAvatar(32.dp)
                    if (logo) SkelLogo(24.dp)
                    // The pin always passes index 0, so every skeleton name line is 112dp wide.
                    SkelCellView(SkelCell.Name, 0)
                }
            }
        },
        cells = { i ->
            SkeletonPulse {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    columns.forEach { column ->
                        Box(Modifier.width(column.width), contentAlignment = Alignment.CenterStart) {
                            // i is the row index, which varies the widths from row to row.
                            SkelCellView(column.cell, i)
                        }
                    }
                }
            }
        },
    )
}

@Composable private fun SkelCellView(cell: SkelCell, i: Int) {
    // The bar width cycles through five sizes by row. Row 7 takes index 2, which is 128dp.
    val w = listOf(112, 96, 128, 84, 104)[i % 5].dp
    when (cell) {
        SkelCell.Bar -> SkelLine(w, 14.dp)
        SkelCell.Short -> SkelLine(56.dp, 14.dp)
        SkelCell.Chips -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Only even rows get a second chip.
            SkelChip(68.dp, 24.dp); if (i % 2 == 0) SkelChip(56.dp, 24.dp)
        }
        SkelCell.Pill -> SkelChip(72.dp, 24.dp, pill = true)
        SkelCell.Person -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SkelAvatar(20.dp); SkelLine(w * 0.7f, 14.dp)
        }
        SkelCell.Company -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SkelLogo(20.dp); SkelLine(w * 0.7f, 14.dp)
        }
        SkelCell.Name -> Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
            // A name over a shorter, smaller second line.
            SkelLine(w, 15.dp)
            SkelLine(w * 0.7f, 12.dp)
        }
    }
}

// The outline of a checkbox while the table loads.
@Composable private fun SkelBox() {
    Box(Modifier.size(16.dp).border(1.5.dp, Palette.skeleton, ContinuousShape(4.dp)))
}

/**
 * Converts with the current composition's density, so it only works inside a composable.
 */
@Composable fun Dp.px(): Float = with(LocalDensity.current) { toPx() }
