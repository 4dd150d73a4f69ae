/*
 * Builds the tasks page and its overlays. TasksScreen owns one TasksPageModel and a set of
 * remembered states: the dragged row, the drop slot, row and section-end bounds, the open swipe
 * row, the reschedule target and the open menu. It passes these down to the list content, the bulk
 * bar, the execute stack and the reschedule card, and those read and write them. While a row is
 * dragged, each TaskListRow writes its root bounds into rowFrames, and updateSlot checks the
 * finger's Y against those bounds and endFrames to set dropSlot, which makes the DropLine above
 * the matching row visible. The execute stack shows the current item of model.stack, prefers the
 * fresh copy of that task from model.tasks, and picks a pane by task type; moving past either end
 * of the queue closes it.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.RisingCard
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.Instant
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import company.thetool.everything.features.calls.CallEngine
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Toasts

// ── The /tasks screen ────────────────────────────────────────────────

/** `/tasks`: the owner's tasks by due day or status, as rows or a board; create, complete, reschedule, delete. */
@Composable
fun TasksScreen(href: Href) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val model = remember { TasksPageModel() }
    val listState = rememberLazyListState()
    // The row being dragged, or null when no drag is running; rows read it to dim the dragged one
    // and to turn off swiping.
    val drag = remember { mutableStateOf<ListDrag?>(null) }
    // Where a dropped row would land, written by updateSlot; null hides every drop line.
    val dropSlot = remember { mutableStateOf<Slot?>(null) }
    // Task id to the row's bounds in root coordinates, rewritten each time the row is positioned;
    // updateSlot compares the drag's root Y against these.
    val rowFrames = remember { mutableStateMapOf<String, Rect>() }
    // Section id to the bounds of that section's trailing drop target, used by updateSlot the same
    // way as rowFrames.
    val endFrames = remember { mutableStateMapOf<String, Rect>() }
    // Id of the swipe row that is open, shared by all SwipeRows through openId.
    val openRow = remember { mutableStateOf<String?>(null) }
    // A non-null task shows the reschedule card below; the execute stack's "Later" pill sets it.
    val rescheduling = remember { mutableStateOf<TaskItem?>(null) }
    // Id of the task whose row menu is open, or null.
    val menuFor = remember { mutableStateOf<String?>(null) }
    // A local flag, not model state. It starts true when the href carries new=1, so a link can
    // open the create sheet straight away.
    var creating by remember { mutableStateOf(href.param("new") == "1") }
    // Loaded again as deletes leave their undo window: one made on a page left meanwhile is gone by then.
    LaunchedEffect(model.pendingDeletes) {
        // The effect also runs on first composition, and a change of key cancels a run still in
        // progress for the old key before starting again.
        model.load()
        model.loadMembers()
    }
    // "My tasks" picks model.me, "Everyone" sets owner to null, and then there is one entry per
    // member other than me. With me = u1 and members u1 and u2, the menu has three entries, and
    // the third has id "owner-u2".
    val owners = listOf(PageBarAction("My tasks", checked = model.owner == model.me, onClick = { model.owner = model.me })) +
        PageBarAction("Everyone", checked = model.owner == null, onClick = { model.owner = null }) +
        model.members.filter { it.userId != model.me }.map { m ->
            PageBarAction(m.name, id = "owner-${m.userId}", checked = model.owner == m.userId, onClick = { model.owner = m.userId })
        }
    // The owner action is labelled by model.ownerLabel and holds the owners list as its children.
    // Turning "Select" off also clears the selection, so the next selection starts empty.
    Page(
        title = "Tasks",
        actions = listOf(
            PageBarAction("New task", Icon.plus, onClick = { creating = true }),
            PageBarAction(model.ownerLabel, Icon.users, id = "owner", children = owners),
        ),
        extraActions = listOf(
            PageBarAction("By due date", Icon.calendar, checked = model.mode == "due", onClick = { model.mode = "due" }),
            PageBarAction("By status", Icon.list, checked = model.mode == "status", onClick = { model.mode = "status" }),
            PageBarAction("Board", Icon.grid, checked = model.board, onClick = { model.board = !model.board }),
            PageBarAction("Activity", Icon.barChart, checked = model.showActivity, onClick = { model.showActivity = !model.showActivity }),
            PageBarAction("Show completed", Icon.checkCircle, checked = model.showDone, onClick = { model.showDone = !model.showDone }),
            PageBarAction("Select", Icon.checkCheck, checked = model.selecting, onClick = {
                model.selecting = !model.selecting
                if (!model.selecting) model.selected = emptySet()
            }),
            PageBarAction("Run today's tasks", Icon.execute, onClick = { model.executeToday() }),
        ),
    ) { padding ->
        PullRefresh(onRefresh = { model.load() }, topInset = padding.calculateTopPadding()) {
            // TasksPullRefreshContent returns a composable function, which is called here with the
            // PullRefresh receiver.
            TasksPullRefreshContent(
                padding, listState, nav, drag, model, dropSlot, rowFrames, openRow, rescheduling, menuFor, endFrames,
            )(this)
        }
        // The bulk bar slides in from its own full height below its slot and fades in while
        // selecting is true.
        AnimatedVisibility(
            visible = model.selecting,
            // Above the tab bar, which floats over the page's foot.
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = padding.calculateBottomPadding()),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) { TasksBulkBarSlot(model)(this) }
    }
    // Draws nothing unless model.stack is non-null.
    TaskExecutionStack(model, rescheduling)
    // Dismissing the card clears rescheduling. The card content reads the same state to find the
    // task.
    RisingCard(visible = rescheduling.value != null, onDismiss = { rescheduling.value = null }) {
        RescheduleCardContent(rescheduling, model)(this)
    }
    // initialAssignee is the page's owner filter only when it names someone else. A filter of
    // "Everyone" (null) or me gives null, and a filter of u2 gives u2. After a create, the list
    // reloads in the screen's scope.
    if (creating) {
        TaskCreateSheet(
            members = model.members,
            initialAssignee = model.owner?.takeIf { it != model.me },
            onDismiss = { creating = false },
            onCreated = { scope.launch { model.load() } },
        )
    }
}

/** Opens a task's page. */
fun AppNav.toTask(id: String) = open("/tasks/$id")

/** Opens a task from the board. */
fun AppNav.toTasks(task: TaskItem) = toTask(task.id)

// ── List pieces ──────────────────────────────────────────────────────

/** The page's large title at the head of the list. */
@Composable
fun LargeTopAppBarTitle(title: String) {
    // Kept to one line and cut with an ellipsis when too long.
    Text(
        title,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 12.dp),
        style = Type.sans(30.sp, FontWeight.Bold, Palette.ink),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The created/completed chart in a card. */
@Composable
fun ActivityChartCard(tasks: List<TaskItem>) {
    // The tile colour is drawn inside the outer padding, and the chart sits 14dp inside the tile.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(Palette.cardTile, company.thetool.everything.ui.kit.ContinuousShape(18.dp))
            .padding(14.dp),
    ) { TasksActivityChart(tasks) }
}

/** Nothing to do: the note shown when every section is empty. */
@Composable
fun LifeOsEmptyState() {
    // A centred column of icon, heading and hint, spaced 8dp apart.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconView(Icon.checkCircle, 32.dp, color = Palette.tertiary)
        Text("All clear", style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
        Text("No tasks here. New ones show up as they come due.", style = Type.sans(14.sp, color = Palette.secondary))
    }
}

/** Rows of grey bars while the first load runs. */
@Composable
fun TasksSkeleton() = SkelRows(6)

/**
 * The whole header row toggles folding. The chevron turns -90° to point sideways while folded and
 * stays at 0° while open, and the count shows the number passed in.
 */
@Composable
internal fun TasksSectionHeader(label: String, count: Int, folded: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().tap(pressedScale = 1f) { onToggle() }.padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        Text("$count", style = Type.sans(13.sp, color = Palette.secondary))
        Spacer(Modifier.weight(1f))
        // The rotation comes only from folded; nothing here animates it.
        IconView(Icon.chevronDown, 14.dp, Modifier.rotate(if (folded) -90f else 0f), Palette.secondary)
    }
}

/** The line that marks where a dragged row will land. */
@Composable
internal fun DropLine() {
    // A 2dp rounded bar in the accent colour, with 3dp above and below.
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 3.dp).height(2.dp).background(Palette.accent, CircleShape))
}

/** A section's trailing drop target. */
@Composable
internal fun LazyItemScope.SectionEnd(
    section: TaskSection,
    endFrames: SnapshotStateMap<String, Rect>,
    dropSlot: MutableState<Slot?>,
    drag: MutableState<ListDrag?>,
) = with(SectionEndSpacer(section, endFrames, dropSlot, drag)) { Content() }

/** One task row in a section: drop line, swipe actions (delete, reschedule) and the row itself. */
@Composable
internal fun LazyItemScope.TaskListRow(
    section: TaskSection,
    task: TaskItem,
    dropSlot: MutableState<Slot?>,
    drag: MutableState<ListDrag?>,
    rowFrames: SnapshotStateMap<String, Rect>,
    openRow: MutableState<String?>,
    model: TasksPageModel,
    rescheduling: MutableState<TaskItem?>,
    visibleTasks: List<TaskItem>,
    menuFor: MutableState<String?>,
    endFrames: SnapshotStateMap<String, Rect>,
    onPick: () -> Unit,
    onReschedule: () -> Unit,
) {
    val nav = LocalNav.current
    Column(Modifier.animateItem()) {
        // Shown only while a drag runs and dropSlot equals the slot "before this task in this
        // section", so the line appears above the row the drop would precede.
        AnimatedVisibility(
            visible = dropSlot.value == Slot(section.id, task.id) && drag.value != null,
            enter = fadeIn(tween(240)),
            exit = fadeOut(tween(240)),
        ) { DropLine() }
        // The bounds are in root coordinates, matching the drag's Y in updateSlot. The row being
        // dragged stays in place at 35% opacity.
        Box(
            Modifier
                .onGloballyPositioned { rowFrames[task.id] = it.boundsInRoot() }
                .alpha(if (drag.value?.id == task.id) 0.35f else 1f),
        ) {
            // Swiping is off while selecting and while any row is being dragged. The trailing
            // action deletes just this task as a one-item list, and the leading action hands off
            // to onReschedule.
            SwipeRow(
                id = task.id,
                openId = openRow,
                leading = SwipeAction(Icon.clock, "Reschedule", Palette.accent) { onReschedule() },
                trailing = SwipeAction(Icon.trash, "Delete", Palette.danger, destructive = true) { model.delete(listOf(task)) },
                enabled = !model.selecting && drag.value == null,
            ) {
                // TaskRowItem returns a composable function, which is called at once.
                TaskRowItem(task, visibleTasks, model, menuFor, rowFrames, drag, endFrames, dropSlot, nav, rescheduling)()
            }
        }
    }
}

/** The row: stage marker, the task sentence with its record, type and due; a selection check while selecting. */
@Composable
internal fun TaskRow(
    task: TaskItem,
    selecting: Boolean,
    selected: Boolean,
    onAdvance: () -> Unit,
    onStepBack: () -> Unit,
    onStage: (String) -> Unit,
    onOpen: (TaskRecordRef) -> Unit,
) {
    // The sentence is rebuilt only when task changes, not on every recomposition.
    val sentence = remember(task) { TaskSentence(task) }
    // Whether the status menu is open. It is not keyed on the task, so it stays as it is if the
    // row's task changes.
    var stages by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().alpha(if (task.isClosed) 0.6f else 1f).padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // While selecting, a filled or empty check circle takes the marker's place, so the
        // marker's tap and long press are not available.
        if (selecting) {
            Box(
                Modifier.size(22.dp).background(if (selected) Palette.accent else Palette.cardTile, CircleShape),
                contentAlignment = Alignment.Center,
            ) { if (selected) IconView(Icon.check, 12.dp, color = Color.White) }
        } else {
            Box {
                // A tap advances the status through onAdvance, and a long press opens the menu of
                // statuses.
                Box(
                    Modifier.size(24.dp).tap(scale = 1f, onLongClick = { stages = true }) { onAdvance() },
                    contentAlignment = Alignment.Center,
                ) { TaskStageMarker(task.status) }
                AnchoredPanel(expanded = stages, onDismiss = { stages = false }, width = 200.dp) {
                    // Four statuses in a fixed order, with the current one checked. A status
                    // outside these four leaves no row checked. Each pick closes the menu before
                    // calling onStage.
                    listOf("not_started", "in_progress", "complete", "skipped").forEach { s ->
                        MenuRow(TaskStatuses.label(s), checked = task.status == s) { stages = false; onStage(s) }
                    }
                    // Closes the menu, then calls onStepBack.
                    MenuRow("Step back", Icon.undo) { stages = false; onStepBack() }
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Strike-through only for "complete". Skipped tasks are dimmed with the other closed
            // ones but not struck through.
            TaskSentenceView(sentence, task.status == "complete", 15f, onRecord = onOpen)
            // A hit of its own (passed on to the row): else the record chip's widened touch area above takes a press here.
            sentence.context?.let { Text(it, Modifier.pointerInput(Unit) {}, maxLines = 2, style = Type.sans(13.sp, color = Palette.secondary)) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TaskTypeGlyph(task.taskType, 14.dp)
                Text(task.info.label, style = Type.sans(12.sp, color = Palette.secondary))
                val due = task.due
                // The due time is hidden for closed tasks. It turns red once it is before now, and
                // since now is read during composition, the colour changes only when the row
                // recomposes.
                if (due != null && !task.isClosed) {
                    Text(
                        TaskDueBucket.shortWhen(due),
                        style = Type.sans(12.sp, color = if (due.isBefore(Instant.now())) Palette.danger else Palette.secondary),
                    )
                }
                // The weighted spacer pushes the owner's avatar to the row's end, and it is added
                // only when the task has an owner.
                task.owner?.let { Spacer(Modifier.weight(1f)); Avatar(it.display, it.avatarUrl, 18.dp) }
            }
        }
    }
}

/** The row's long-press menu. */
@Composable
internal fun TaskRowMenu(
    open: Boolean,
    onDismiss: () -> Unit,
    task: TaskItem,
    model: TasksPageModel,
    queue: List<TaskItem>,
    onReschedule: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // Each item closes the menu before acting.
    AnchoredPanel(expanded = open, onDismiss = onDismiss, width = 230.dp) {
        // "Run" is offered only for open tasks and executes this task with the queue the caller
        // passed.
        if (!task.isClosed) MenuRow("Run", Icon.execute) { onDismiss(); model.execute(task, queue) }
        // Any status other than "complete", including skipped, offers "Complete". A completed task
        // offers "Reopen", which sets "not_started".
        if (task.status != "complete") MenuRow("Complete", Icon.checkCircle) { onDismiss(); model.complete(task) }
        else MenuRow("Reopen", Icon.rotateCcw) { onDismiss(); model.setStatus(task, "not_started") }
        MenuRow("Reschedule", Icon.clock) { onDismiss(); onReschedule() }
        // Present only when the task has a record path, which is opened as it stands.
        task.entityPath?.let { path -> MenuRow("Open record", Icon.arrowUpRight) { onDismiss(); onOpen(path) } }
        // Edit opens the task's own page through the same onOpen callback.
        MenuRow("Edit", Icon.edit) { onDismiss(); onOpen("/tasks/${task.id}") }
        // Turns selection mode on and toggles this task, so the selection can start from a long
        // press.
        MenuRow("Select", Icon.checkCheck) {
            onDismiss()
            model.selecting = true
            model.toggleSelect(task)
        }
        // Deletes through the same one-item-list call as the swipe action.
        MenuRow("Delete", Icon.trash, destructive = true) { onDismiss(); model.delete(listOf(task)) }
    }
}

/**
 * A row's gestures: tap, long press, and a hold-then-move drag. The drag starts at the first move
 * after the hold, at the touch's offset within the row ([onDragStart]); a hold released without
 * moving stays a long press.
 */
internal fun rowGestures(
    modifier: Modifier,
    taskId: String,
    enabled: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onDragStart: (Float) -> Unit,
    onDragDelta: (Float) -> Unit,
    onDragEnd: () -> Unit,
): Modifier {
    // When disabled, the modifier comes back unchanged: no tap, long press or drag at all.
    if (!enabled) return modifier
    // Two separate pointer blocks, one for taps and one for the hold-drag. Both are keyed on
    // taskId, so they restart only when the id changes.
    return modifier
        .pointerInput(taskId) { detectTapGestures(onTap = { onTap() }, onLongPress = { onLongPress() }) }
        .pointerInput(taskId) {
            // startY and started last for the life of this block and are reset each time a hold
            // completes.
            var startY = 0f
            var started = false
            // Its onDragStart fires when the hold completes, with the touch position in the row's
            // own coordinates. The caller's onDragStart is put off until the first move. For
            // example, holding at y=30 in a 60px row and moving 5px calls onDragStart(30f) and
            // then onDragDelta(5f).
            detectDragGesturesAfterLongPress(
                onDragStart = { startY = it.y; started = false },
                onDrag = { change, amount ->
                    change.consume()
                    if (!started) {
                        // Set before calling onDragStart so that later moves send only deltas.
                        started = true
                        // Called once per gesture, at the first move after the hold.
                        onDragStart(startY)
                    }
                    onDragDelta(amount.y)
                },
                onDragEnd = { if (started) onDragEnd() },
                onDragCancel = { if (started) onDragEnd() },
            )
        }
}

/**
 * Works out where the dragged row would land from the finger's root Y: before the row it is over
 * (upper half) or after it, or at a section's end target.
 */
internal fun updateSlot(
    drag: MutableState<ListDrag?>,
    model: TasksPageModel,
    endFrames: SnapshotStateMap<String, Rect>,
    rowFrames: SnapshotStateMap<String, Rect>,
    dropSlot: MutableState<Slot?>,
) {
    // With no drag running this returns early and leaves dropSlot as it was.
    val d = drag.value ?: return
    // Root-coordinate Y, the same space as the stored frames.
    val y = d.y
    // Every hit assigns slot, so the last match in the walk wins, and an end target is checked
    // after its section's rows.
    var slot: Slot? = null
    // Sections are rebuilt here from the owned tasks each call, in the model's order.
    model.sections(model.owned(model.tasks.orEmpty())).forEach { s ->
        if (s.id !in model.collapsed) {
            // Rows of collapsed sections are skipped, but each section's end target is still
            // checked below.
            s.tasks.forEachIndexed { i, t ->
                val f = rowFrames[t.id]
                // The ranges are half-open, so a Y on an edge shared by two rows hits only the
                // lower one.
                if (f != null && y >= f.top && y < f.bottom) {
                    // For a row spanning 100 to 160 (centre 130), y=120 gives "before this row"
                    // and y=140 gives "before the next row". On the section's last row, y=140
                    // gives a null task id, which means the end.
                    slot = if (y < f.center.y) Slot(s.id, t.id) else Slot(s.id, s.tasks.getOrNull(i + 1)?.id)
                }
            }
        }
        // An end target always means "after the section's last task", with a null task id.
        endFrames[s.id]?.let { if (y >= it.top && y < it.bottom) slot = Slot(s.id, null) }
    }
    // Stays null when the finger is over no row or end target, which hides every drop line.
    dropSlot.value = slot
}

// ── Row parts ────────────────────────────────────────────────────────

/** The status ring: empty for not started, half for in progress, a check for done, a dash for skipped. */
@Composable
internal fun TaskStageMarker(status: String) {
    // Every variant is an 18dp circle.
    val ring = Modifier.size(18.dp)
    when (status) {
        "complete" -> Box(ring.background(Palette.ink, CircleShape), contentAlignment = Alignment.Center) {
            // A filled ink disc with a check.
            IconView(Icon.check, 11.dp, color = Palette.ground)
        }
        "in_progress" -> Box(ring.background(Palette.accent.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
            // A tinted disc with an 8dp dot in the middle.
            Box(Modifier.size(8.dp).background(Palette.accent, CircleShape))
        }
        "skipped" -> Box(ring.background(Palette.cardTile, CircleShape), contentAlignment = Alignment.Center) {
            // A tile disc with a dash.
            IconView(Icon.minus, 11.dp, color = Palette.secondary)
        }
        else -> Box(ring.background(Palette.ink.copy(alpha = 0.10f), CircleShape).padding(2.dp).background(Palette.ground, CircleShape))
    }
}

/** The task sentence: its words, with the record drawn as a tappable chip. */
@Composable
internal fun TaskSentenceView(sentence: TaskSentence, done: Boolean, size: Float, onRecord: ((TaskRecordRef) -> Unit)? = null) {
    // The strike-through is added only when done is true.
    val style = Type.sans(size.sp, FontWeight.Medium, Palette.ink)
        .let { if (done) it.copy(textDecoration = TextDecoration.LineThrough) else it }
    // A flow layout, so tokens wrap onto new lines instead of being cut off.
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Words are plain text. Records become chips, which can be tapped only when onRecord is
        // given.
        sentence.tokens.forEach { token ->
            when (token) {
                is TaskSentence.Token.Word -> Text(token.text, style = style)
                is TaskSentence.Token.Record -> Row(
                    Modifier.let { m -> if (onRecord != null) m.tap(scale = 0.98f) { onRecord(token.record) } else m },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    val r = token.record
                    // The face is 1.1 times the text size in dp: 15 gives 16.5dp and 17 gives
                    // 18.7dp.
                    val face = (size * 1.1f).dp
                    // One visual per record kind: an avatar, a logo or a deal icon.
                    when (r.kind) {
                        TaskRecordRef.Kind.Person -> Avatar(r.name, r.imageUrl, face)
                        TaskRecordRef.Kind.Company -> CompanyLogo(r.name, r.domain, face)
                        TaskRecordRef.Kind.Deal -> IconView(Icon.navDeals, face, color = Palette.secondary)
                    }
                    // "Record" stands in for a missing name, and the token's suffix is appended
                    // either way. The chip text is semibold.
                    Text((r.name ?: "Record") + token.suffix, style = style.copy(fontWeight = FontWeight.SemiBold))
                }
            }
        }
    }
}

/** A task type's channel glyph. */
@Composable
internal fun TaskTypeGlyph(type: String, size: Dp, modifier: Modifier? = null) {
    // The icon is chosen by the type's channel. For the phone channel, only type "call" gets the
    // phone icon and others get the SMS icon. Unknown channels fall back to the tasks icon.
    val icon = when (TaskTypes.info(type).channel) {
        "email" -> Icon.mail
        "linkedin" -> Icon.brandLinkedin
        "whatsapp" -> Icon.brandWhatsapp
        "phone" -> if (type == "call") Icon.phone else Icon.brandSms
        else -> Icon.tasks
    }
    // A null modifier falls back to a plain Modifier.
    IconView(icon, size, modifier ?: Modifier, Palette.secondary)
}

// ── Reschedule and bulk bar ──────────────────────────────────────────

/** Quick new times for a task, or a picked date and time. */
@Composable
internal fun TaskQuickReschedule(task: TaskItem, onPick: (Instant) -> Unit, onCancel: () -> Unit) {
    // The picker starts at the task's due time in local time, or tomorrowMorning() if it has none.
    // Keyed on task.id, so a different task resets it.
    var custom by remember(task.id) { mutableStateOf(task.due?.localDateTime() ?: tomorrowMorning()) }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Reschedule", style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
        Text(task.headline, style = Type.sans(13.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        // Read on each composition, so the presets follow the clock when the card recomposes.
        val now = LocalDateTime.now()
        // At 14:07:42 the presets are 17:07 today, tomorrowMorning(), and the same weekday next
        // week at 09:00. Each is converted with instant() and passed to onPick.
        listOf(
            "In 3 hours" to now.plusHours(3).truncatedTo(ChronoUnit.MINUTES),
            "Tomorrow morning" to tomorrowMorning(),
            "Next week" to now.toLocalDate().plusWeeks(1).atTime(9, 0),
        ).forEach { (label, at) ->
            MenuRow(label, Icon.clock) { onPick(at.instant()) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Edits only change custom; nothing is applied until "Set".
            BrandDatePicker(custom, onValueChange = { custom = it }, label = "Pick a time", parts = DateParts.DateAndTime, modifier = Modifier.weight(1f))
            // Applies the picked local date and time through the same onPick as the presets.
            Text("Set", style = Type.sans(15.sp, FontWeight.SemiBold, Palette.accent), modifier = Modifier.tap { onPick(custom.instant()) }.padding(8.dp))
        }
        // Leaves without picking; what happens next is up to the caller's onCancel.
        Text("Cancel", style = Type.sans(15.sp, color = Palette.secondary), modifier = Modifier.tap { onCancel() }.padding(vertical = 8.dp))
    }
}

/** The bar while selecting: run, reschedule, reassign or delete the selected tasks. */
@Composable
internal fun TasksBulkBar(model: TasksPageModel) {
    // Whether the reassign menu is open.
    var reassign by remember { mutableStateOf(false) }
    // Only ids still present in the loaded tasks are counted, so a selected id missing from the
    // list adds nothing to the count.
    val picked = model.tasks.orEmpty().filter { it.id in model.selected }
    Row(
        Modifier.fillMaxWidth().padding(12.dp)
            .background(Palette.card, company.thetool.everything.ui.kit.ContinuousShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("${picked.size} selected", style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink), modifier = Modifier.weight(1f))
        // With nothing picked, every action but close is disabled.
        val on = picked.isNotEmpty()
        IconView(Icon.execute, 20.dp, Modifier.tap(enabled = on) { model.executeSelected() }, Palette.ink)
        // Moves all selected tasks straight to tomorrowMorning(), with no picker.
        IconView(Icon.clock, 20.dp, Modifier.tap(enabled = on) { model.bulkReschedule(tomorrowMorning().instant()) }, Palette.ink)
        Box {
            // Also disabled when there are no members to choose from.
            IconView(Icon.users, 20.dp, Modifier.tap(enabled = on && model.members.isNotEmpty()) { reassign = true }, Palette.ink)
            AnchoredPanel(expanded = reassign, onDismiss = { reassign = false }, width = 220.dp) {
                // Closes the menu, then reassigns the selection to the chosen member.
                model.members.forEach { m -> MenuRow(m.memberLabel) { reassign = false; model.bulkReassign(m.userId) } }
            }
        }
        // Deletes the picked tasks, then clears the selection and leaves select mode.
        IconView(Icon.trash, 20.dp, Modifier.tap(enabled = on) {
            model.delete(picked)
            model.selected = emptySet()
            model.selecting = false
        }, Palette.danger)
        // Close drops the selection and leaves select mode without changing any task.
        IconView(Icon.close, 20.dp, Modifier.tap { model.selected = emptySet(); model.selecting = false }, Palette.secondary)
    }
}

// ── Execute stack ────────────────────────────────────────────────────

/** Slides the stack's card off by a width toward the step's side, then shows the neighbour [step] away. */
internal fun TaskExecutionStackStep(
    scope: CoroutineScope,
    latest: State<TaskStackModel>,
    animating: MutableState<Boolean>,
    dragX: Animatable<Float, AnimationVector1D>,
    onModel: (TaskStackModel) -> Unit,
    widthPx: MutableState<Float>,
    step: Int,
) {
    // Set before the coroutine starts, so the flag is already true when this returns.
    animating.value = true
    scope.launch {
        // Stepping back (step < 0) flies the card right by its width, and stepping forward flies
        // it left. While widthPx is still 0 the card does not move.
        dragX.animateTo(if (step < 0) widthPx.value else -widthPx.value, tween(260, easing = Stack.flyOff))
        // Read after the 260ms flight, so any stack change made meanwhile is kept.
        val cur = latest.value
        // Clamped to the queue: index 0 with step -1 stays 0, and the last index with step +1
        // stays last. This never closes the stack.
        onModel(cur.copy(index = (cur.index + step).coerceIn(0, cur.items.lastIndex)))
        // Snapped back to 0 only after the new index is set, so the next card appears in place
        // rather than off to the side.
        dragX.snapTo(0f)
        // Cleared last, once the card is back in place.
        animating.value = false
    }
}

/** The execute stack: one task at a time, with done, skip, reschedule and stepping through the queue. */
@Composable
internal fun TaskExecutionStack(model: TasksPageModel, rescheduling: MutableState<TaskItem?>) {
    val nav = LocalNav.current
    // Read once per composition; null hides the card.
    val stack = model.stack
    val scope = rememberCoroutineScope()
    // The card's horizontal offset in pixels, drawn through graphicsLayer and moved by the swipe
    // gesture.
    val dragX = remember { Animatable(0f) }
    val animating = remember { mutableStateOf(false) }
    // The card's measured width, the distance a step slides it.
    val widthPx = remember { mutableStateOf(0f) }
    RisingCard(visible = stack != null, onDismiss = { model.stack = null }) {
        // Draws nothing when the stack is null, for instance while the card is closing.
        val s = stack ?: return@RisingCard
        // The gesture block is started once (pointerInput(Unit)), so it reads the current stack
        // through this state rather than the first value captured.
        val latest = rememberUpdatedState(s)
        // An index out of range leaves the card empty.
        val item = s.items.getOrNull(s.index) ?: return@RisingCard
        // Prefers the task's current copy in model.tasks, so status changes show at once, and
        // falls back to the queue's copy.
        val live = model.tasks?.firstOrNull { it.id == item.id } ?: item
        // Steps the queue by the given amount. Going past either end closes it: with three items
        // at index 2, "Done" gives 3, which is out of range, so stack becomes null.
        fun step(by: Int) {
            val next = s.index + by
            model.stack = if (next in s.items.indices) s.copy(index = next) else null
        }
        // The bottom inset keeps the last row of the card clear of the tab bar drawn over the screen's foot.
        // A sideways swipe steps to the neighbouring task (observeDragGestures); the card follows the finger.
        Column(
            Modifier.fillMaxWidth().onSizeChanged { widthPx.value = it.width.toFloat() }.graphicsLayer { translationX = dragX.value }
                .pointerInput(Unit) { observeDragGestures(scope, dragX, this, latest, animating, { model.stack = it }, widthPx) }
                .padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 84.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The position counts from one, for example "2 / 5".
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${s.index + 1} / ${s.items.size}", style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary), modifier = Modifier.weight(1f))
                IconView(Icon.close, 18.dp, Modifier.tap { model.stack = null }, Palette.secondary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shows the live status, so it updates as soon as the task changes.
                TaskStageMarker(live.status)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rebuilt only when the live task changes.
                    val sentence = remember(live) { TaskSentence(live) }
                    TaskSentenceView(sentence, live.status == "complete", 17f) { nav.open(it.path) }
                    (sentence.context ?: live.description?.let { taskPlain(it) }?.takeIf { it.isNotBlank() })?.let {
                        // Shows the sentence's context, or else the task's description as plain
                        // text when that is not blank.
                        Text(it, style = Type.sans(14.sp, color = Palette.secondary))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        TaskTypeGlyph(live.taskType, 14.dp)
                        Text(live.info.label, style = Type.sans(12.sp, color = Palette.secondary))
                        // Unlike a list row, the due time shows here even for closed tasks, and
                        // never in red.
                        live.due?.let { Text(TaskDueBucket.shortWhen(it), style = Type.sans(12.sp, color = Palette.secondary)) }
                    }
                }
            }
            // Completing from the pane moves forward one step, the same as "Done".
            TaskStackPane(live, model) { step(1) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both act on the live task and then move forward, closing the stack after the
                // last item.
                DetailPill(Icon.check, "Done", filled = true, weight = 1f) { model.complete(live); step(1) }
                DetailPill(Icon.arrowRight, "Skip", filled = false, weight = 1f) { model.setStatus(live, "skipped"); step(1) }
                // Only opens the reschedule card; the stack keeps its place.
                DetailPill(Icon.clock, "Later", filled = false, weight = 1f) { rescheduling.value = live }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Guarded here, because step(-1) at index 0 would close the stack.
                DetailPill(Icon.chevronLeft, "Previous", filled = false, weight = 1f) { if (s.index > 0) step(-1) }
                // The record pill is present only when the task has a record path.
                live.entityPath?.let { path -> DetailPill(Icon.arrowUpRight, "Open record", filled = false, weight = 1f) { nav.open(path) } }
                // On the last item, "Next" closes the stack.
                DetailPill(Icon.chevronRight, "Next", filled = false, weight = 1f) { step(1) }
            }
        }
    }
}

/** The pane that matches [task]'s kind in the execute stack: the connection request for a LinkedIn Connection, the
 *  call pane for a call, the output card or notes for a task with nothing to send; completing from a pane moves on with [onDone]. */
@Composable
private fun ColumnScope.TaskStackPane(task: TaskItem, model: TasksPageModel, onDone: () -> Unit) {
    // The first matching branch wins, so LinkedIn connect tasks are checked before the channel
    // test. A task that matches no branch gets no pane.
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // complete marks the task done and then calls onDone, which moves the stack forward; close
    // hides the stack.
    val actions = TaskPaneActions(complete = { model.complete(task); onDone() }, open = { nav.open(it) }, close = { model.stack = null })
    when {
        task.taskType == "linkedin_connect" -> {
            // With no urn, status starts as "" and the effect below returns at once.
            val urn = task.contact?.linkedinUrn
            // Every piece of pane state is keyed on task.id, so each task starts fresh.
            val status = remember(task.id) { mutableStateOf(if (urn == null) "" else "loading") }
            val note = remember(task.id) { mutableStateOf("") }
            val sending = remember(task.id) { mutableStateOf(false) }
            val autoCompleted = remember(task.id) { mutableStateOf(false) }
            // A request already on record shows its outcome and completes the task once.
            LaunchedEffect(task.id) {
                // Nothing is looked up without a urn.
                if (urn == null) return@LaunchedEffect
                // A missing stored connection becomes "".
                status.value = TasksService.storedConnection(urn).orEmpty()
                // "connected" or "pending" completes the task once per task id. autoCompleted
                // stops a second completion, and completing also moves the stack on.
                if (status.value in setOf("connected", "pending") && !autoCompleted.value) {
                    autoCompleted.value = true
                    actions.complete()
                }
            }
            // The pane content takes this state and returns a function, which is called with the
            // column scope.
            LinkedInConnectPaneContent(task, urn, scope, actions, status, note, sending, autoCompleted)(this)
        }
        // Call tasks get the call pane below.
        task.taskType == "call" -> TaskCallPane(task, actions)
        // busy, outputId and failed start from the task and reset per task; model::replace is
        // passed so the pane can swap in an updated task.
        task.info.channel == "other" -> {
            val busy = remember(task.id) { mutableStateOf(false) }
            val outputId = remember(task.id) { mutableStateOf(task.outputId) }
            val failed = remember(task.id) { mutableStateOf(false) }
            NoChannelPaneContent(task.outputKind, true, actions, task, scope, model::replace, busy, outputId, failed)(this)
        }
    }
}

/** A call task's pane: the numbers to call, the outcome (disposition) and purpose, each list added to by name, and
 *  notes; logging the call keeps it in the call log with its outcome and completes the task. */
@Composable
private fun ColumnScope.TaskCallPane(task: TaskItem, actions: TaskPaneActions) {
    val scope = rememberCoroutineScope()
    // The three lists start empty and are filled by loadCallOptions when the pane opens for a
    // task.
    val phones = remember(task.id) { mutableStateOf<List<TasksService.ContactPhone>>(emptyList()) }
    val dispositions = remember(task.id) { mutableStateOf<List<TasksService.CallOption>>(emptyList()) }
    val purposes = remember(task.id) { mutableStateOf<List<TasksService.CallOption>>(emptyList()) }
    // Ids of the chosen outcome and purpose; empty means nothing has been chosen yet.
    val disposition = remember(task.id) { mutableStateOf("") }
    val purpose = remember(task.id) { mutableStateOf("") }
    val notes = remember(task.id) { mutableStateOf("") }
    // "disposition" or "purpose" while a new option is being typed, otherwise null.
    val adding = remember(task.id) { mutableStateOf<String?>(null) }
    val name = remember(task.id) { mutableStateOf("") }
    val saving = remember(task.id) { mutableStateOf(false) }
    // The last number tapped, which logging prefers over the first listed number.
    val dialled = remember(task.id) { mutableStateOf<String?>(null) }
    // Runs again only when the task id changes.
    LaunchedEffect(task.id) { loadCallOptions(task, phones, dispositions, purposes) }
    // This message also shows until the phones have loaded.
    if (phones.value.isEmpty()) Text("No number to call", style = Type.sans(13.sp, color = Palette.secondary))
    phones.value.forEach { p ->
        Text("Call ${p.phone}", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), modifier = Modifier.tap {
            // Recorded before the call starts, so logging uses this number even if the call fails.
            dialled.value = p.phone
            scope.launch {
                // The call carries the task's contact, company and task id, with wrap-up turned
                // off.
                CallEngine.call(CallEngine.Party(
                    number = p.phone, name = task.contact?.name, imageUrl = task.contact?.imageUrl, contactId = task.contactId,
                    companyId = task.companyId, recordTaskId = task.id, wrapUp = false,
                ))
            }
        })
    }
    // A scrolling row of chips for one option list, with an "+ Add" chip at the end. Tapping it
    // opens the name field for this kind, and tapping any other chip picks that id.
    @Composable
    fun Options(title: String, kind: String, list: List<TasksService.CallOption>, picked: MutableState<String>) {
        Text(title, style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (list.map { it.id to it.name } + ("" to "+ Add")).forEach { (id, label) ->
                val on = id.isNotEmpty() && picked.value == id
                // The picked chip is drawn in reverse colours, ink with onInk text.
                Text(label, style = Type.sans(13.sp, color = if (on) Palette.onInk else Palette.ink), modifier = Modifier
                    .background(if (on) Palette.ink else Palette.oat, CircleShape)
                    .tap { if (id.isEmpty()) { adding.value = kind; name.value = "" } else picked.value = id }
                    .padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
    }
    // Outcomes feed disposition, which is required before the call can be logged.
    Options("Outcome", "disposition", dispositions.value, disposition)
    // Purposes are optional when logging.
    Options("Purpose", "purpose", purposes.value, purpose)
    // Only one field shows at a time. Tapping the other list's "+ Add" switches it and clears the
    // typed name.
    adding.value?.let { kind ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The placeholder names the kind being added.
            PlainField(name.value, { name.value = it }, if (kind == "disposition") "New outcome" else "New purpose", Modifier.weight(1f), singleLine = true)
            // Enabled only for a non-blank name. The text is trimmed and the field closed before
            // the add starts.
            OatButton("Add", enabled = name.value.isNotBlank(), onClick = {
                val typed = name.value.trim()
                adding.value = null
                scope.launch {
                    // Each add gets its own list and picked state to update.
                    if (kind == "disposition") addDispositionOption(typed, dispositions, disposition) else addPurposeOption(typed, purposes, purpose)
                }
            })
        }
    }
    // Free text sent with the log; it may be empty.
    PlainField(notes.value, { notes.value = it }, "Call notes", Modifier.fillMaxWidth(), minLines = 2)
    // Needs an outcome, and stays disabled while a log is in progress so it cannot be sent twice.
    OatButton(if (saving.value) "Logging…" else "Log call", enabled = disposition.value.isNotEmpty() && !saving.value, onClick = {
        saving.value = true
        scope.launch {
            // Uses the tapped number, or else the first listed one, or else null; an empty purpose
            // is sent as null. On success the task is completed and the stack moves on; on failure
            // an error toast shows.
            if (TasksService.logTaskCall(task, dialled.value ?: phones.value.firstOrNull()?.phone, disposition.value, purpose.value.ifEmpty { null }, notes.value)) actions.complete()
            else Toasts.error("Couldn't log the call")
            // Cleared after success or failure, so the button can be used again.
            saving.value = false
        }
    })
}
