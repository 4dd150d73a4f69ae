package company.thetool.everything.features.deals

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Kanban board: a horizontally-scrolling row of stage columns with a tap-to-jump tab strip.
 * Cards can be lifted and dropped into another column to change their stage. */
@Composable
fun DealsBoard(
    store: DealsStore,
    modifier: Modifier = Modifier,
    onNew: (String) -> Unit,
    onEdit: (DealRecord) -> Unit,
) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val stages = store.stages
    val dealsByStage = store.dealsByStage
    val listState = rememberLazyListState()
    // Index of the leftmost visible column drives the tab strip so it tracks as the user swipes.
    val activeIndex = listState.firstVisibleItemIndex.coerceIn(0, maxOf(0, stages.size - 1))

    // The deal in flight, if any, plus every column's frame so a drop can be hit-tested.
    var drag by remember { mutableStateOf<BoardDrag?>(null) }
    // Keyed by stage value. Drop hit-testing reads these root-space rects.
    val frames = remember { mutableStateMapOf<String, Rect>() }
    // Per-card frames keyed by deal id, used to predict the insertion index of a drop.
    val cardFrames = remember { mutableStateMapOf<String, Rect>() }
    // Running edge-paging job while a lifted card hovers near the board's left or right edge.
    val edgeScrollJob = remember { mutableStateOf<Job?>(null) }
    // Board's top-left in root coordinates; converts root positions into board space.
    val boardOrigin = remember { mutableStateOf(Offset.Zero) }
    // Board width in root coordinates, used to locate the edge bands.
    val boardWidth = remember { mutableStateOf(0f) }

    // Insertion index for a card dropped at root-space [y] in [stage], ignoring the card itself.
    fun slot(stage: String, y: Float, dealId: String): Int {
        // Leaving out the dragged card keeps indices stable while it still sits in this column.
        // For example, with other cards centred at y 100, 200 and 300, a drop at y 250 returns 2
        // and a drop at y 350 returns 3.
        val others = store.dealsByStage[stage].orEmpty().filter { it.id != dealId }
        others.forEachIndexed { index, deal ->
            val frame = cardFrames[deal.id]
            // A card with no recorded frame is skipped, so it never attracts the drop.
            if (frame != null && y < frame.center.y) return index
        }
        return others.size
    }

    // Pages the row one column at a time while the finger stays within 84px of a board edge.
    fun pageAtEdge(x: Float) {
        // Both x and the origin are in root pixels, so each band is a fixed 84px rather than 84dp.
        // For example, with origin x 0 and width 1080, x below 84 pages left and x above 996 pages
        // right.
        val edge = when {
            x - boardOrigin.value.x < 84f -> -1
            x - boardOrigin.value.x > boardWidth.value - 84 -> 1
            else -> 0
        }
        if (edge == 0) {
            // Leaving the band stops paging at once. Clearing the field lets a re-entry launch a
            // fresh loop.
            edgeScrollJob.value?.cancel()
            edgeScrollJob.value = null
            return
        }
        // Only one paging loop runs at a time, and it keeps the direction seen when it was
        // launched.
        if (edgeScrollJob.value != null) return
        edgeScrollJob.value = scope.launch {
            while (drag != null) {
                // The wait comes before each step, so a hover must last 420ms to move a column. A
                // steady hover then advances one column every 420ms plus the scroll animation.
                delay(420)
                if (drag == null) break
                val target = listState.firstVisibleItemIndex + edge
                // Stops at the first or last column instead of asking for an index outside the
                // row.
                if (target < 0 || target >= stages.size) break
                listState.animateScrollToItem(target)
            }
            // Clears itself when the loop ends on its own, so a later hover at an edge can start a
            // new one.
            edgeScrollJob.value = null
        }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Flat scrollable tab strip: every stage, active one filled, tapping jumps the row there.
        Row(
            Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = Metrics.gutter),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            stages.forEachIndexed { index, stage ->
                // While dragging, the tab tracks the column being hovered; otherwise it tracks the scroll.
                val isActive = (drag?.stage ?: stages.getOrNull(activeIndex)?.value) == stage.value
                Row(
                    modifier = Modifier
                        .height(32.dp)
                        .clip(capsule)
                        .background(if (isActive) Palette.card else Color.Transparent)
                        .border(0.5.dp, if (isActive) Palette.hairline else Color.Transparent, capsule)
                        .tap { Haptic.selection(); scope.launch { scrollToItem(listState, index) } }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    DealStageDot(stage.color, 8.dp)
                    Text(stage.label, style = Type.sans(13.sp, FontWeight.Medium, if (isActive) Palette.ink else Palette.ink.copy(alpha = 0.6f)))
                    // A stage with no entry in the map shows 0.
                    Text("${dealsByStage[stage.value]?.size ?: 0}", style = Type.sans(12.sp, color = Palette.secondary))
                }
            }
        }

        // The row of columns. Its root bounds place the drag overlay and define the edge-paging bands.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).onGloballyPositioned {
            val r = it.boundsInRoot(); boardOrigin.value = r.topLeft; boardWidth.value = r.width
        }) {
            // For example, a 400dp board with a 16dp gutter gives columns of 348dp.
            val colWidth = maxWidth - Metrics.gutter * 2 - 20.dp  // one column nearly fills the view, the next peeks in
            // Snap so a fling settles on a column.
            val flingBehavior = rememberSnapFlingBehavior(listState)
            LazyRow(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = Metrics.gutter),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                flingBehavior = flingBehavior,
                // Freeze the row's scroll while a card is lifted; edge paging moves it instead.
                userScrollEnabled = drag == null,
            ) {
            // Keyed on stage value, so each column keeps its scroll and layout state when stages
            // are reordered.
            items(stages, key = { it.value }) { stage ->
                val deals = dealsByStage[stage.value].orEmpty()
                // Read once so the column's hover, slot and alpha checks all see the same drag.
                val lifted = drag
                // Keeps the column that holds the lifted card composed while the row pages away.
                val pinnable = LocalPinnableContainer.current
                val holdsLifted = deals.any { it.id == lifted?.deal?.id }
                DisposableEffect(holdsLifted) {
                    val handle = if (holdsLifted) pinnable?.pin() else null
                    onDispose { handle?.release() }
                }
                val isHoverTarget = lifted != null && lifted.stage == stage.value
                // Where the hovering card would land among this column's other cards; -1 when none hovers here.
                val dropAt = if (lifted != null && lifted.stage == stage.value) slot(stage.value, lifted.location.y, lifted.deal.id) else -1
                Column(
                    modifier = Modifier.width(colWidth).fillMaxHeight()
                        .onGloballyPositioned(ColumnBoundsCapture(frames, stage))
                        // Hover tint: shows the column the lifted card will land in.
                        .then(if (isHoverTarget) Modifier.background(Palette.ink.copy(alpha = 0.04f), ContinuousShape(16.dp)) else Modifier)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Counts only the cards still in place, so position matches the index slot()
                    // computes after removing the lifted card. The lifted card itself is still
                    // emitted here, just invisible.
                    var position = 0
                    deals.forEach { deal ->
                        val isLifted = lifted?.deal?.id == deal.id
                        if (!isLifted) {
                            // The placeholder goes before the card at the predicted index. The
                            // null check also lets lifted.size be read, since dropAt is -1
                            // whenever no card hovers over this column.
                            if (position == dropAt && lifted != null) DropSlot(lifted.size.height)
                            position++
                        }
                        Box(
                            Modifier.fillMaxWidth()
                                .onGloballyPositioned(CardBoundsCapture(cardFrames, deal))
                                // The lifted card stays in place invisibly so its gesture keeps running;
                                // the overlay below follows the finger.
                                .alpha(if (isLifted) 0f else 1f)
                                .pointerInput(deal) {
                                    // Keyed on the deal, so a changed record restarts the gesture
                                    // detector and cancels any drag in progress.
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = { grab ->
                                            cardFrames[deal.id]?.let { frame ->
                                                Haptic.selection()
                                                // grab is relative to the card, so adding the card's
                                                // root top-left gives the finger position in root
                                                // space. Without a recorded frame the drag never
                                                // starts.
                                                drag = BoardDrag(deal = deal, stage = stage.value, location = frame.topLeft + grab, grab = grab, size = frame.size)
                                            }
                                        },
                                        onDrag = { change, amount ->
                                            change.consume()
                                            drag?.let { current ->
                                                val location = current.location + amount
                                                // A point outside every column, such as the gap
                                                // between two, keeps the last hovered stage rather
                                                // than falling back to the origin column.
                                                val hovered = frames.entries.firstOrNull { it.value.contains(location) }?.key ?: current.stage
                                                drag = current.copy(location = location, stage = hovered)
                                                pageAtEdge(location.x)
                                            }
                                        },
                                        onDragEnd = {
                                            drag?.let { current ->
                                                store.move(current.deal.id, current.stage, slot(current.stage, current.location.y, current.deal.id))
                                            }
                                            drag = null
                                        },
                                        onDragCancel = { drag = null },
                                    )
                                },
                        ) {
                            DealBoardCard(deal, store.contacts(deal.id), store.companies(deal.id), onTap = { onEdit(deal) },
                                onEdit = { onEdit(deal) },
                                onDelete = { store.delete(deal.id) },
                                stages = stages,
                                onMove = { store.move(deal.id, it, null) })
                        }
                    }
                    // Covers dropAt equal to the count of remaining cards, which means a drop
                    // below the last card or into an empty column.
                    if (position == dropAt && lifted != null) DropSlot(lifted.size.height)
                    if (deals.isEmpty()) EmptyColumnHint()
                    AddCardButton(onClick = NewDealInStage(onNew, stage))
                }
            }
            }
            // The lifted card, drawn above the row at the finger minus the grab point.
            val lifted = drag
            if (lifted != null) {
                // The size was captured in pixels, so it is converted back to dp to match the
                // original card's width.
                val density = LocalDensity.current
                Box(
                    modifier = Modifier
                        .offset {
                            // The finger position minus the grab point is the card's top-left in
                            // root space, and subtracting the board origin moves it into this
                            // box's space. For example, a finger at (500, 900) with grab (40, 20)
                            // and origin (0, 300) gives an offset of (460, 580).
                            IntOffset(
                                (lifted.location.x - lifted.grab.x - boardOrigin.value.x).roundToInt(),
                                (lifted.location.y - lifted.grab.y - boardOrigin.value.y).roundToInt(),
                            )
                        }
                        .width(with(density) { lifted.size.width.toDp() })
                        // A slight tilt and lift for the carried card.
                        .rotate(2f)
                        .shadow(
                            elevation = 16.dp,
                            shape = ContinuousShape(12.dp),
                            ambientColor = Color.Black.copy(alpha = 0.14f),
                        ),
                ) {
                    // Passes no callbacks, so the carried copy has neither a tap action nor an
                    // overflow menu.
                    DealBoardCard(lifted.deal, store.contacts(lifted.deal.id), store.companies(lifted.deal.id))
                }
            }
        }
    }

    // If the visible stage set changes live, clamp the indicator + scroll.
    LaunchedEffect(stages.map { it.value }) { if (listState.firstVisibleItemIndex >= stages.size && stages.isNotEmpty()) listState.scrollToItem(0) }
}

/** One deal card: name, value, linked tags and a context row.
 *  An inner GlassMenu opens Edit / Move to / Delete. */
@Composable
fun DealBoardCard(deal: DealRecord, contacts: List<DealEntityChip>, companies: List<DealEntityChip>, onTap: (() -> Unit)? = null, onEdit: (() -> Unit)? = null, onDelete: (() -> Unit)? = null, stages: List<DealStage> = emptyList(), onMove: ((String) -> Unit)? = null) {
    val shape = ContinuousShape(12.dp)
    // The card is tappable only when onTap is given.
    Box(Modifier.fillMaxWidth().clip(shape).background(Adaptive.current(DealBoardCardFill)).then(if (onTap != null) Modifier.tap(scaleTo = 0.99f) { onTap() } else Modifier)) {
        Column(Modifier.fillMaxWidth().padding(14.dp).animateContentSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Identity row: the first company's avatar leading the deal name. Reserves the trailing
            // space the menu occupies so a long name ellipsizes instead of running under it.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(end = 22.dp)) {
                companies.firstOrNull()?.let { DealThumb(it.name, it.imageUrl, 28.dp, true) }
                Text(deal.name, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Value with its display label; TCV stays unlabeled and one-time reads as 1×.
            val v = deal.value
            Box(Modifier.padding(top = 8.dp)) {
                // Without an amount, the card shows a prompt instead of a value.
                if (deal.amount != null) Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(DealFormat.money(v.displayValue, deal.currency), style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
                    if (v.displayLabel != "TCV") Text(if (v.displayLabel == "One-time") "1×" else v.displayLabel, style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary).copy(letterSpacing = 0.5.sp))
                } else Text("Add amount", style = Type.sans(13.sp, color = Palette.secondary))
            }
            // Linked people, then companies as prominent chips.
            if (contacts.isNotEmpty() || companies.isNotEmpty()) Row(Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                contacts.forEach { c -> DealEntityPill(c.name, c.imageUrl) }
                companies.forEach { c -> DealEntityPill(c.name, c.imageUrl, isCompany = true) }
            }
            // Context row: expected close date, activity tag and priority.
            Row(Modifier.padding(top = 6.dp, end = 26.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                DealPill {
                    IconView(Icon.calendar, 12.dp, tint = Palette.secondary)
                    // A null from shortDay shows the Add date prompt.
                    DealFormat.shortDay(deal.expectedCloseDate)?.let { DealPillText(it) } ?: DealPillText("Add date", Palette.secondary)
                }
                DealActivityTag(deal.lastActivityAt)
                DealPriorityChip(deal.priority)
            }
        }
        // Overflow menu: Edit, Move to, Delete.
        if (onEdit != null || onDelete != null) {
            GlassMenu(Modifier.align(Alignment.BottomEnd).padding(4.dp), trigger = { IconView(Icon.more, 16.dp, Modifier.semanticsLabel("Deal actions"), tint = Palette.secondary) }) {
                onEdit?.let { item("Edit", Icon.edit) { it() } }
                // Move to appears only when both the callback and a non-empty stage list are
                // provided.
                if (onMove != null && stages.isNotEmpty()) submenu("Move to") { stages.forEach { s -> item(s.label) { onMove(s.value) } } }
                onDelete?.let { item("Delete", Icon.trash, destructive = true) { it() } }
            }
        }
    }
}

/** Outlined placeholder at the predicted insertion point, sized to the lifted card (at least 60dp). */
@Composable
internal fun DropSlot(draggedHeightPx: Float) {
    val density = LocalDensity.current
    val height = with(density) { draggedHeightPx.toDp() }
    // For example, a 300px card at density 3 is 100dp, which gives a 92dp slot. A 150px card gives
    // 42dp, which is raised to 60dp.
    Box(
        Modifier.fillMaxWidth().height(maxOf(60.dp, height - 8.dp))
            .border(1.dp, Palette.ink.copy(alpha = 0.25f), ContinuousShape(12.dp)),
    )
}
