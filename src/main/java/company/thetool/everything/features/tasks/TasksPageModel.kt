package company.thetool.everything.features.tasks

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The tasks deleted and still in their undo window, on every tasks page. */
val TasksPendingDeletes = mutableStateOf(emptySet<String>())

/**
 * State for the tasks page: the loaded tasks, the day/status mode, the
 * select and execute-stack state, and optimistic completion, reschedule and
 * delete with the service write launched behind.
 */
internal class TasksPageModel {
    /** The active execute stack, or null. */
    var stack by mutableStateOf<TaskStackModel?>(null)

    /** Live tasks the user can see. Null until the first load lands. */
    var tasks by mutableStateOf<List<TaskItem>?>(null)
        private set

    /** Set when the first load fails and nothing is on screen yet. */
    var loadError by mutableStateOf<String?>(null)
        private set

    /** Deletes in their undo window: shared, so a tasks page opened meanwhile hides them too. */
    var pendingDeletes by TasksPendingDeletes

    /** Ids just completed, still shown as in progress for a short beat. */
    var lingering by mutableStateOf(emptySet<String>())

    var selecting by mutableStateOf(false)

    var selected by mutableStateOf(emptySet<String>())

    /** Whose tasks are shown; null for everyone. Transient. */
    var owner by mutableStateOf<String?>(TasksService.userId)

    /** Portfolio members, for the reassign picker and the owner lens. */
    var members by mutableStateOf(emptyList<TaskMember>())

    private val prefs: SharedPreferences get() = EverythingApp.prefs

    private var modeState by mutableStateOf(prefs.getString("tasks-mode", "due") ?: "due")

    /** Day or status columns. Persisted device-local. */
    var mode: String
        get() = modeState
        set(v) {
            modeState = v
            prefs.edit().putString("tasks-mode", v).apply()
        }

    private var boardState by mutableStateOf(prefs.getBoolean("tasks-view-board", false))

    /** Board vs rows. Persisted device-local. */
    var board: Boolean
        get() = boardState
        set(v) {
            boardState = v
            prefs.edit().putBoolean("tasks-view-board", v).apply()
        }

    private var activityState by mutableStateOf(prefs.getBoolean("tasks-show-activity", false))

    /** Tasks / Activity segment. Persisted device-local. */
    var showActivity: Boolean
        get() = activityState
        set(v) {
            activityState = v
            prefs.edit().putBoolean("tasks-show-activity", v).apply()
        }

    private var doneState by mutableStateOf(prefs.getBoolean("tasks-show-done", false))

    /** Completed tasks included in the lists. Persisted device-local. */
    var showDone: Boolean
        get() = doneState
        set(v) {
            doneState = v
            prefs.edit().putBoolean("tasks-show-done", v).apply()
        }

    /** User-folded row sections, persisted by id. */
    var collapsed by mutableStateOf(
        (prefs.getString("tasks-collapsed", "") ?: "")
            .split(",").filter { it.isNotEmpty() }.toSet(),
    )
        private set

    val me: String get() = TasksService.userId.orEmpty()

    /** What the owner lens reads as. */
    val ownerLabel: String
        get() {
            val o = owner ?: return "Everyone"
            if (o == me) return "My tasks"
            return members.firstOrNull { it.userId == o }?.name ?: "Member"
        }

    /** The seven-day window behind both hide-done-after-7-days rules. */
    private val weekAgo: Instant get() = Instant.now().minus(7, ChronoUnit.DAYS)

    /** Today's open tasks, soonest first — the execute-today queue. Owner-scoped. */
    val todayQueue: List<TaskItem>
        get() = TaskSort.byDue(
            owned(tasks.orEmpty()).filter {
                !it.isClosed && !pendingDeletes.contains(it.id) &&
                    TaskDueBucket.of(it) == TaskDueBucket.Today
            },
        )

    /** Every open task, soonest first. Owner-scoped. */
    val boardQueue: List<TaskItem>
        get() = TaskSort.byDue(
            owned(tasks.orEmpty()).filter {
                !it.isClosed && !pendingDeletes.contains(it.id)
            },
        )

    /** A task as it displays this frame: finishing tasks read as in-progress. */
    private fun lingeringView(t: TaskItem): TaskItem =
        if (lingering.contains(t.id)) t.copy(status = "in_progress") else t

    /** Moves a task to the status column keyed by [section], through the
     *  usual status paths. */
    private fun restage(task: TaskItem, section: String) {
        val target = TaskStatusBucket.byKey(section) ?: return
        // Dropping into the same status column does nothing, with no haptic.
        if (TaskStatusBucket.of(task) == target) return
        Haptic.medium()
        when (target) {
            TaskStatusBucket.Todo -> setStatus(task, "not_started", quiet = true)
            TaskStatusBucket.Doing -> setStatus(task, "in_progress", quiet = true)
            TaskStatusBucket.Done -> complete(task)
        }
    }

    // ── Data ─────────────────────────────────────────────────────────

    /** Loads the live list. On error, surfaces it only if nothing is here yet. */
    suspend fun load() {
        try {
            tasks = TasksService.tasks()
            loadError = null
        } catch (e: Exception) {
            // Cancellation must propagate so the coroutine can stop; turning it into a load error
            // would show a false failure message.
            if (e is CancellationException) throw e
            // A failed refresh keeps the stale list on screen; the error only surfaces when
            // nothing has loaded yet.
            if (tasks == null) loadError = e.message ?: "Something went wrong."
        }
    }

    /** Loads portfolio members for the lens + reassign; cached for the session. */
    suspend fun loadMembers() {
        // An empty member list is fetched again on every call.
        if (members.isNotEmpty()) return
        members = TasksService.members()
    }

    fun toggleFold(id: String) {
        // The join is sorted, so the same fold set always saves as the same string.
        val next = if (collapsed.contains(id)) collapsed - id else collapsed + id
        collapsed = next
        prefs.edit().putString("tasks-collapsed", next.sorted().joinToString(",")).apply()
    }

    // ── List derivation ─────────────────────────────────────────────

    fun replace(task: TaskItem) {
        // Does nothing before the first load or when the id is absent.
        tasks = tasks?.map { if (it.id == task.id) task else it }
    }

    /** Appends a task, or replaces it in place when its id is already present. */
    fun insert(task: TaskItem) {
        // Inserts before the first load are dropped.
        val cur = tasks ?: return
        tasks = if (cur.any { it.id == task.id }) {
            cur.map { if (it.id == task.id) task else it }
        } else {
            cur + task
        }
    }

    /** The viewed owner's tasks — everything, for the all lens. */
    fun owned(all: List<TaskItem>): List<TaskItem> {
        val o = owner ?: return all
        return all.filter { it.ownerId == o }
    }

    /** Whether a task shows in the rows: open, still lingering, or completed
     *  per show-done (status mode also keeps the past week's completions). */
    fun keeps(t: TaskItem): Boolean {
        if (pendingDeletes.contains(t.id)) return false
        // A closed task that is still lingering stays visible whatever show-done says.
        if (t.isClosed && !lingering.contains(t.id)) {
            if (mode == "status") {
                if (showDone) return true
                // With neither a completion time nor a due date, EPOCH counts as older than a
                // week, so the task is hidden unless show-done is on.
                val done = t.completed ?: t.due ?: Instant.EPOCH
                return !done.isBefore(weekAgo)
            }
            return showDone
        }
        return true
    }

    /** Board keep: completed tasks show per show-done, otherwise only
     *  within the past week. */
    fun boardKeeps(t: TaskItem): Boolean {
        if (!t.isClosed) return true
        if (showDone) return true
        val done = t.completed ?: t.due ?: Instant.EPOCH
        return !done.isBefore(weekAgo)
    }

    /** Due-ordered day or status groups, empty sections dropped. */
    fun sections(all: List<TaskItem>): List<TaskSection> {
        val kept = TaskSort.byDue(all.filter(::keeps))
        return if (mode == "status") {
            TaskStatusBucket.entries
                .map { bucket ->
                    TaskSection(bucket.key, bucket.label, kept.filter {
                        // Status rows use the lingering view, so a just-completed task stays in
                        // the Doing section until its beat ends.
                        TaskStatusBucket.of(lingeringView(it)) == bucket
                    })
                }
                .filter { it.tasks.isNotEmpty() }
        } else {
            TaskDueBucket.entries
                .map { bucket ->
                    TaskSection(bucket.key, bucket.label, kept.filter { TaskDueBucket.of(it) == bucket })
                }
                .filter { it.tasks.isNotEmpty() }
        }
    }

    /** All day columns or all status columns, every one rendered. */
    fun boardColumns(all: List<TaskItem>): List<TaskSection> {
        // boardKeeps ignores pending deletes, so they are filtered out here.
        val kept = TaskSort.byDue(all.filter { !pendingDeletes.contains(it.id) && boardKeeps(it) })
        return if (mode == "status") {
            TaskStatusBucket.entries.map { b ->
                TaskSection(
                    b.key, b.label, kept.filter { TaskStatusBucket.of(it) == b },
                    if (b == TaskStatusBucket.Done) "Nothing finished this week" else "Nothing here",
                )
            }
        } else {
            // Day columns hide closed tasks unless they are lingering or show-done is on. This is
            // stricter than boardKeeps' one-week window.
            val dayKept = kept.filter { !it.isClosed || lingering.contains(it.id) || showDone }
            TaskDueBucket.entries.map { b ->
                TaskSection(b.key, b.label, dayKept.filter { TaskDueBucket.of(it) == b })
            }
        }
    }

    // ── Execution ────────────────────────────────────────────────────

    fun executeToday() {
        val q = todayQueue
        if (q.isEmpty()) {
            Toasts.show("Nothing due today")
            return
        }
        Haptic.medium()
        stack = TaskStackModel(q, 0)
    }

    fun execute(task: TaskItem, list: List<TaskItem>) {
        Haptic.medium()
        // The tapped task stays in the queue even if closed, so idx is negative only when it is
        // absent from the list.
        val queue = list.filter { !it.isClosed || it.id == task.id }
        val idx = queue.indexOfFirst { it.id == task.id }
        if (idx < 0) return
        stack = TaskStackModel(queue, idx)
    }

    fun executeSelected() {
        // The owner lens is not applied; any selected open task is queued.
        val q = TaskSort.byDue((tasks.orEmpty()).filter { selected.contains(it.id) && !it.isClosed })
        if (q.isEmpty()) return
        Haptic.medium()
        selected = emptySet()
        selecting = false
        stack = TaskStackModel(q, 0)
    }

    /** Moves a task one status forward, wrapping back to not started. */
    fun advance(task: TaskItem) {
        // Any status other than not_started or in_progress, including complete, wraps to
        // not_started.
        when (task.status) {
            "not_started" -> setStatus(task, "in_progress", quiet = true)
            "in_progress" -> complete(task)
            else -> setStatus(task, "not_started", quiet = true)
        }
    }

    fun stepBack(task: TaskItem) {
        when (task.status) {
            "in_progress" -> setStatus(task, "not_started", quiet = true)
            "complete", "skipped" -> setStatus(task, "in_progress", quiet = true)
            else -> Haptic.light()
        }
    }

    fun complete(task: TaskItem) {
        // Re-completing is a no-op, so a completed row never lingers a second time.
        if (task.status == "complete") return
        // The id goes into lingering before the status changes, so keeps() still shows the
        // now-closed row and lingeringView() renders it as in progress. After 650 ms it drops out
        // and the normal show-done rules apply.
        lingering = lingering + task.id
        setStatus(task, "complete", quiet = true)
        AppSession.scope.launch {
            delay(650L)
            lingering = lingering - task.id
        }
    }

    fun setStatus(task: TaskItem, status: String, quiet: Boolean = false) {
        val next = task.copy(
            status = status,
            completedAt = if (status == "complete") TaskDates.iso(Instant.now()) else null,
        )
        if (status == "complete") Haptic.success() else Haptic.light()
        replace(next)
        AppSession.scope.launch { persistStatus(task, status, quiet, this@TasksPageModel) }
    }

    // ── Destructive ──────────────────────────────────────────────────

    fun reschedule(task: TaskItem, to: Instant) {
        Haptic.success()
        replace(task.copy(dueAt = TaskDates.iso(to), status = "not_started"))
        Toasts.show("Rescheduled to " + TaskDates.format(to, "d MMM 'at' h:mm a"))
        AppSession.scope.launch { persistReschedule(task, to, this@TasksPageModel) }
    }

    fun delete(victims: List<TaskItem>) {
        if (victims.isEmpty()) return
        Haptic.medium()
        val ids = victims.map { it.id }.toSet()
        // Ids are hidden at once. Undo unhides them, and the service delete runs only through the
        // commit callback.
        pendingDeletes = pendingDeletes + ids
        taskUndo(
            if (victims.size == 1) "Task deleted" else "Deleted ${victims.size} tasks",
            { pendingDeletes = pendingDeletes - ids },
            { persistDelete(ids, this) },
        )
    }

    fun bulkReassign(to: String) {
        // The selection is read before launching, so later taps do not change which tasks the
        // write covers.
        val picked = selected
        AppSession.scope.launch { persistBulkReassign(picked, to, this@TasksPageModel) }
    }

    fun bulkReschedule(to: Instant) {
        val picked = selected
        AppSession.scope.launch { persistBulkReschedule(picked, to, this@TasksPageModel) }
    }

    // ── Selection ────────────────────────────────────────────────────

    fun toggleSelect(task: TaskItem) {
        Haptic.selection()
        selected = if (selected.contains(task.id)) selected - task.id else selected + task.id
    }

    // ── Reorder / move ───────────────────────────────────────────────

    /** Commits a drop: the landed card takes [column] and a date between its
     *  new neighbours, and the cards sharing that date are renumbered. */
    fun land(id: String, column: String, beforeId: String?) {
        val all = tasks ?: return
        var task = all.firstOrNull { it.id == id } ?: return
        if (mode == "status") {
            val target = TaskStatusBucket.byKey(column) ?: return
            if (TaskStatusBucket.of(task) != target) {
                // restage() launches the status write. The local copy then takes the matching raw
                // status so the rest of the drop treats the card as already in its new column.
                restage(task, column)
                val raw = when (target) {
                    TaskStatusBucket.Todo -> "not_started"
                    TaskStatusBucket.Doing -> "in_progress"
                    TaskStatusBucket.Done -> "complete"
                }
                task = task.copy(
                    status = raw,
                    completedAt = if (raw == "complete") TaskDates.iso(Instant.now()) else null,
                )
            }
        }
        val queue = TaskSort.byDue(owned(tasks.orEmpty()).filter {
            it.id != id && !pendingDeletes.contains(it.id) &&
                if (mode == "status") {
                    TaskStatusBucket.of(it).key == column && (if (board) boardKeeps(it) else keeps(it))
                } else {
                    TaskDueBucket.of(it).key == column && keeps(it)
                }
        })
        // A missing or unknown beforeId drops the card at the end of the column.
        val rawIdx = beforeId?.let { b -> queue.indexOfFirst { it.id == b } }?.takeIf { it >= 0 } ?: queue.size
        val above = queue.getOrNull(rawIdx - 1)
        val below = queue.getOrNull(rawIdx)
        val bucket = TaskDueBucket.byKey(column)
        var newDue: Instant? = task.due
        val aboveDue = above?.due
        val belowDue = below?.due
        if (mode == "status") {
            // In status mode the date only orders the card within its column.
            newDue = belowDue ?: aboveDue?.plusSeconds(15 * 60) ?: task.due
            // The midpoint is used only when the neighbours are strictly ordered, e.g. above 10:00
            // and below 11:00 gives 10:30. With equal dates the card shares the date below.
            if (aboveDue != null && belowDue != null && aboveDue.isBefore(belowDue)) {
                newDue = Instant.ofEpochMilli(
                    (aboveDue.toEpochMilli() + belowDue.toEpochMilli()) / 2,
                )
            }
        } else {
            if (bucket != null) {
                newDue = when {
                    // Dropping into an empty Someday column clears the due date.
                    bucket == TaskDueBucket.Someday && belowDue == null && aboveDue == null -> null
                    aboveDue != null && belowDue != null && aboveDue.isBefore(belowDue) ->
                        Instant.ofEpochMilli((aboveDue.toEpochMilli() + belowDue.toEpochMilli()) / 2)
                    belowDue != null -> belowDue
                    else -> aboveDue?.plusSeconds(15 * 60) ?: bucket.defaultDue()
                }
                // A date derived from the neighbours that falls outside the target day bucket is
                // replaced by that bucket's default date.
                if (newDue != null && TaskDueBucket.of(newDue) != bucket) newDue = bucket.defaultDue()
            }
        }
        var ordered = queue.toMutableList()
        // rawIdx was computed on the queue without the moved card, so inserting here lands it
        // between above and below.
        ordered.add(rawIdx, task)
        // Only the moved card and the cards sharing its new date are renumbered.
        val key = newDue?.let { TaskDates.iso(it) }
        // Only cards whose ISO date equals the new date keep their place in this list. When the
        // new date is null, the key is null and only undated cards match.
        ordered = ordered.filter { it.id == id || (it.due?.let { d -> TaskDates.iso(d) }) == key }.toMutableList()
        val updated = mutableListOf<Pair<TaskItem, Double>>()
        // A card alone on its date is not renumbered; updated stays empty.
        if (ordered.size > 1) {
            ordered.forEachIndexed { i, t ->
                val order = (i + 1).toDouble()
                // Orders run 1, 2, 3… in list order, e.g. [A, moved, B] gives 1, 2, 3. Unchanged
                // cards are skipped, but the moved card is always written.
                if (t.manualOrder != order || t.id == id) updated.add(t to order)
            }
        }
        place(task, newDue, updated)
    }

    private fun place(moved: TaskItem, due: Instant?, updated: List<Pair<TaskItem, Double>>) {
        Haptic.medium()
        val next = moved.copy(dueAt = due?.let { TaskDates.iso(it) })
            .let { t -> updated.firstOrNull { it.first.id == moved.id }?.let { t.withOrder(it.second) } ?: t }
        // The moved card comes first, followed by every other card whose order changed.
        val result = listOf(next) + updated.filter { it.first.id != moved.id }
            .map { (t, n) -> t.withOrder(n) }
        result.forEach { replace(it) }
        AppSession.scope.launch { persistPlace(result, moved, due, this@TasksPageModel) }
    }
}
