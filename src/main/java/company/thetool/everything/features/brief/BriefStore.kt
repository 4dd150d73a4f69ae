/*
 * Holds the observable state behind a daily brief screen and the verbs that change it. appear and
 * refresh fetch the brief through BriefService, ask for a revision when allowed, load today's
 * calendar and waiting threads, then read which agent machine is signed out. Each server response
 * passes through apply, and each local edit passes through mutatePayload, which swaps in a copied
 * brief so Compose sees a new value. User verbs change local state first, then launch the server
 * sync on agentScope. The companion keeps one shared instance seeded from the cached response, and
 * also builds read-only stores whose edit, to-do, action, waiting and note verbs return at once.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.agent.agentScope
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Brief store
//
// State and verbs for the Brief screen.

class BriefStore private constructor(val readOnly: Boolean) {
    /**
     * Null until a fetch, a start or the cached seed supplies a row; replaced whole rather than
     * mutated.
     */
    var brief by mutableStateOf<BriefRow?>(null)
    var refs by mutableStateOf(BriefRefIndex())
    var run by mutableStateOf<BriefRunState?>(null)

    /**
     * Set to now by a fresh apply and to EPOCH for the cached seed, so a seeded brief reads as
     * long elapsed until a fresh response arrives.
     */
    var receivedAt by mutableStateOf(Instant.EPOCH)
    /**
     * apply resets this together with receivedAt, so elapsed time restarts at zero on each fresh
     * response.
     */
    var waitNow by mutableStateOf(Instant.now())

    /**
     * Set once the first appear has finished its start path, so loaded turns true even when no
     * brief exists.
     */
    var startSettled by mutableStateOf(false)
    var regenerating by mutableStateOf(false)
    /**
     * Cleared when a non-pending brief is applied or a note fails to send; hidden through
     * feedbackKey while the wait reads as stalled.
     */
    var noteKey by mutableStateOf<String?>(null)

    var events by mutableStateOf<List<BriefCalendarEvent>?>(null)
    // Keyed by attendee email.
    var attendeeRecords by mutableStateOf<Map<String, BriefAttendeeRecord>>(emptyMap())
    /**
     * Null until the first loadLive; after that loadLive keeps it non-null.
     */
    var waiting by mutableStateOf<List<WaitingConversation>?>(null)

    var showAllEvents by mutableStateOf(false)

    val payload: BriefPayload get() = brief?.payload ?: BriefPayload()

    var agent by mutableStateOf("claude")
    var signedOut by mutableStateOf<BriefService.SignedOutMachine?>(null)
    var signInRequested by mutableStateOf(false)

    /**
     * 180_000 ms is three minutes between revise attempts.
     */
    private val reviseGapMs: Long = 180_000
    /**
     * Zero lets the next reviseIfMoved pass the gap check; refresh resets it to zero.
     */
    private var lastReviseAttempt: Long = 0
    private var reviseInFlight = false
    /**
     * Tells the first appear apart from later ones; it is never set back to false.
     */
    private var started = false

    val loaded: Boolean get() = brief != null || startSettled
    val pending: Boolean get() = brief?.status == "pending"

    val wait: BriefWait
        get() {
            // Seconds since the response arrived, for example received 10:00:00 and now 10:00:45
            // gives 45.0.
            val elapsed = (waitNow.toEpochMilli() - receivedAt.toEpochMilli()) / 1000.0
            return BriefRunReading.wait(brief, run, elapsed)
        }

    /**
     * Also true during a forced regenerate, even before the run reports work.
     */
    val recalibrating: Boolean get() = wait == BriefWait.Working || regenerating
    val stalled: Boolean get() = wait is BriefWait.Notice
    val feedbackKey: String? get() = if (stalled) null else noteKey

    val openTodos: List<BriefTodo> get() = payload.todos.filter { it.state != BriefTodoState.Dismissed }

    fun note(eventId: String): BriefMeetingNote? = payload.meetingNotes.firstOrNull { it.eventId == eventId }

    val allTodayEvents: List<BriefCalendarEvent>
        get() {
            // Events without a start are dropped; the rest must start on today's date in the
            // device zone.
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            return (events ?: emptyList())
                .filter {
                    val start = it.start ?: return@filter false
                    start.atZone(zone).toLocalDate() == today
                }
                .sortedWith(
                    compareBy<BriefCalendarEvent> { !it.allDay }
                        .thenBy { it.start ?: Instant.EPOCH },
                )
        }

    // Today's events, minus those behind personal meeting notes and those
    // that don't read as work.
    val workEvents: List<BriefCalendarEvent>
        get() {
            // Event ids whose meeting note is marked personal.
            val personal = payload.meetingNotes.filter { it.personal }.mapTo(mutableSetOf()) { it.eventId }
            // With no session email, isWorkEvent relies on the attendee flagged as self.
            val ownEmail = AppSession.email ?: ""
            return allTodayEvents.filter { it.id !in personal && isWorkEvent(it, ownEmail) }
        }

    val todayEvents: List<BriefCalendarEvent> get() = if (showAllEvents) allTodayEvents else workEvents
    /**
     * For example, 7 events today with 5 reading as work gives 2 hidden.
     */
    val hiddenEventCount: Int get() = allTodayEvents.size - workEvents.size

    /**
     * Uses todayEvents, so the answer depends on showAllEvents.
     */
    val hasAnything: Boolean
        get() = payload.headline.isNotEmpty() ||
            payload.push.isNotEmpty() ||
            openTodos.isNotEmpty() ||
            payload.actions.isNotEmpty() ||
            payload.moving.isNotEmpty() ||
            payload.waiting.isNotEmpty() ||
            payload.week.isNotEmpty() ||
            todayEvents.isNotEmpty()

    // Lifecycle
    suspend fun appear() {
        // The live load runs alongside the brief work, and appear returns only when both finish.
        coroutineScope {
            val live = async { loadLiveForAppear() }

            if (!started) {
                started = true
                // Refetch first so the choice below sees the server's current brief.
                refetch()
                // No brief yet starts one; a settled brief may be revised; a pending brief is left
                // to finish.
                if (brief == null) {
                    startBrief()
                } else if (!pending) {
                    reviseIfMoved()
                }
                startSettled = true
                BriefService.nudgeDeepDive()
            } else {
                refetch()
                reviseIfMoved()
            }

            // readMachine waits for both paths so it sees the latest run's agent.
            live.await()
            readMachine()
        }
    }

    suspend fun refresh() {
        coroutineScope {
            // Zeroing the timestamp lets an explicit refresh bypass the three-minute revise gap.
            lastReviseAttempt = 0L
            val live = async { reloadLive() }
            refetch()
            reviseIfMoved()
            live.await()
            readMachine()
        }
    }

    suspend fun refetch() {
        // A failed fetch leaves state as it was; cancellation is rethrown so the caller's cancel
        // still holds.
        val fetched = try {
            BriefService.fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        try {
            val (r, raw) = fetched
            // The raw response is cached only after apply succeeds.
            apply(r, fresh = true)
            BriefService.store(raw)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {}
    }

    suspend fun reviseIfMoved() {
        // Skipped for read-only stores, while a revise is running, or while the brief is still
        // pending.
        if (readOnly || reviseInFlight || pending) return
        if (System.currentTimeMillis() - lastReviseAttempt < reviseGapMs) return
        // Stamped before the call, so a failed attempt also waits out the gap.
        lastReviseAttempt = System.currentTimeMillis()
        reviseInFlight = true
        try {
            // A failure becomes null and leaves the brief untouched.
            val r = try { BriefService.start(revise = true) } catch (e: Throwable) { null }
            if (r != null) {
                apply(r, fresh = true)
            }
        } finally {
            // Cleared in finally so one failure cannot block every later revise.
            reviseInFlight = false
        }
    }

    suspend fun startBrief(force: Boolean = false) {
        val r = try { BriefService.start(force) } catch (e: Throwable) { null }
        if (r != null) apply(r, fresh = true)
    }

    suspend fun regenerate() {
        Haptic.medium()
        // recalibrating reads this flag until the forced start returns; startBrief swallows
        // failures, so it is always reset.
        regenerating = true
        startBrief(force = true)
        regenerating = false
    }

    /**
     * Merges a server response into state; fresh marks it as just received, otherwise it counts as
     * a cached seed.
     */
    private fun apply(r: BriefResponse, fresh: Boolean) {
        r.brief?.let {
            brief = it
            if (it.status != "pending") noteKey = null
            run = r.run
        }
        // A response without a brief replaces refs only when no brief is held, so the held brief's
        // refs survive.
        if (r.brief != null || brief == null) refs = r.refs
        if (fresh) {
            receivedAt = Instant.now()
            waitNow = Instant.now()
        } else {
            receivedAt = Instant.EPOCH
        }
    }

    suspend fun loadLive() = coroutineScope {
        // Both fetches run at once; a null result keeps the previous list, and an empty list is
        // used when none exists yet.
        val fetchedEvents = async { fetchTodaysEventsOrNull() }
        val fetchedWaiting = async { fetchWaitingOrNull() }
        val ev = fetchedEvents.await()
        events = ev ?: events ?: emptyList()
        val wt = fetchedWaiting.await()
        waiting = wt ?: waiting ?: emptyList()
        // Personal context for the day's cast, fetched once we know who
        // is on today's calendar.
        val emails = allTodayEvents
            .flatMap { it.attendees }
            .filter { !it.isSelf }
            .mapNotNull { it.email?.trim()?.lowercase()?.takeIf { e -> e.isNotEmpty() } }
            .toSortedSet()
            .toList()
        // With no other attendees, the call is skipped and earlier records stay.
        if (emails.isEmpty()) return@coroutineScope
        val r = try { BriefService.attendeeRecords(emails) } catch (e: Throwable) { null }
        // Records are replaced only when the call succeeds.
        if (r != null) attendeeRecords = r
    }

    suspend fun readMachine() {
        // The signed-out check is skipped while a sign-in is being waited on.
        agent = run?.agent ?: BriefService.preferredAgent()
        if (signInRequested) return
        signedOut = BriefService.signedOutMachine(agent)
    }

    // Asks the signed-out machine to sign in, waits for it to clear, then
    // refetches a pending brief or regenerates it.
    suspend fun reconnect() {
        val machine = signedOut ?: return
        Haptic.light()
        val asked = BriefService.requestSignIn(agent, machine.deviceId)
        if (!asked) {
            Haptic.warning()
            show("Could not reach ${machine.phrase}")
            return
        }
        // Poll until the machine no longer reads as signed out.
        signInRequested = true
        var cleared = false
        // At most 75 polls of 4 seconds each, so about five minutes.
        for (attempt in 0 until 75) {
            delay(4_000)
            if (BriefService.signedOutMachine(agent) == null) {
                cleared = true
                break
            }
        }
        if (!cleared) {
            // On timeout signedOut stays set, so the machine still shows as signed out.
            signInRequested = false
            return
        }
        signedOut = null
        signInRequested = false
        // A pending brief only needs a refetch; otherwise the brief is rebuilt by force.
        if (pending) refetch() else regenerate()
    }

    // Verbs
    fun show(message: String) = Toasts.show(Toast(message))

    fun toggle(todo: BriefTodo) {
        // The next state comes from the current one, and only reaching Done gives the success
        // haptic.
        val next = todo.state.next
        if (next == BriefTodoState.Done) Haptic.success() else Haptic.selection()
        setTodo(todo.id, next)
    }

    // Set a to-do's state locally, then sync it server-side.
    fun setTodo(id: String, state: BriefTodoState) {
        if (readOnly) return
        val briefId = brief?.id ?: return
        val todo = payload.todos.firstOrNull { it.id == id } ?: return
        // A to-do with no state is left alone.
        val previous = todo.state ?: return

        mutatePayload { p ->
            p.copy(todos = p.todos.map { if (it.id == id) it.copy(state = state) else it })
        }

        // The old state goes to setTodoState along with the new one.
        agentScope.launch { setTodoState(briefId, id, state, previous) }
    }

    // Hide a waiting thread at once, then sync the dismissal server-side.
    fun dismissWaiting(convo: WaitingConversation) {
        if (readOnly) return
        // The list before dismissal is passed along with the sync.
        val previous = waiting

        Haptic.light()
        waiting = waiting?.filterNot { it.id == convo.id }

        agentScope.launch { dismissWaitingConversation(convo, previous.orEmpty()) }
    }

    // Promote a to-do server-side; a null link means it could not be added.
    fun promote(todo: BriefTodo) {
        if (readOnly) return
        val briefId = brief?.id ?: return

        Haptic.light()
        // Nothing changes locally until the server returns a link to store as promotedTaskId.
        agentScope.launch {
            val link = try {
                BriefService.promote(briefId, todo.id)
            } catch (e: Throwable) {
                null
            }
            if (link != null) {
                Haptic.success()
                mutatePayload { p ->
                    p.copy(todos = p.todos.map { if (it.id == todo.id) it.copy(promotedTaskId = link) else it })
                }
                show("Added to your to-dos")
            } else {
                Haptic.warning()
                show("Could not add that to-do")
            }
        }
    }

    // Approve or dismiss an action locally, then sync the decision.
    fun decide(action: BriefAction, approve: Boolean) {
        if (readOnly) return
        val briefId = brief?.id ?: return

        if (approve) Haptic.success() else Haptic.light()
        // The decision is stored on the action as the string "approved" or "dismissed".
        val status = if (approve) "approved" else "dismissed"
        setAction(action.id) { it.copy(state = status) }

        agentScope.launch { decideAction(briefId, action, approve, status) }
    }

    /**
     * Actions whose id does not match are kept unchanged.
     */
    internal fun setAction(id: String, transform: (BriefAction) -> BriefAction) {
        mutatePayload { p -> p.copy(actions = p.actions.map { if (it.id == id) transform(it) else it }) }
    }

    // Edit verbs. Local state updates first, sync lands server-side;
    // removes pass remove = true, which strips the item locally.
    sealed class EditTarget {
        data object Headline : EditTarget()
        data class Push(val id: String, val field: String) : EditTarget()
        data class Todo(val id: String, val field: String) : EditTarget()
        data class Moving(val id: String, val field: String) : EditTarget()
        data class Week(val index: Int) : EditTarget()
        data class MeetingNote(val eventId: String) : EditTarget()

        val section: String
            get() = when (this) {
                Headline -> "headline"
                is Push -> "push"
                is Todo -> "todos"
                is Moving -> "moving"
                is Week -> "week"
                is MeetingNote -> "meetingNotes"
            }

        val itemId: String?
            get() = when (this) {
                Headline -> null
                is Push -> id
                is Todo -> id
                is Moving -> id
                is Week -> "$index"
                is MeetingNote -> eventId
            }

        val itemField: String?
            get() = when (this) {
                Headline -> null
                is Push -> this.field
                is Todo -> this.field
                is Moving -> this.field
                is Week -> null
                is MeetingNote -> "note"
            }
    }

    fun edit(target: EditTarget, value: String? = null, remove: Boolean = false) {
        if (readOnly) return
        val briefId = brief?.id ?: return
        val previous = payload
        val trimmed = value?.trim()
        // Blank values are rejected unless removing; only the headline may be set empty, for
        // example a Push edit of "  " trims to "" and stops here.
        if (!remove && (trimmed.isNullOrEmpty()) && target != EditTarget.Headline) return

        mutatePayload { p -> locally(p, target, trimmed, remove) }
        if (remove) Haptic.light()

        agentScope.launch { editBriefItem(briefId, target, remove, trimmed, previous) }
    }

    /**
     * Builds the payload after one edit; a null value becomes an empty string.
     */
    private fun locally(p: BriefPayload, t: EditTarget, value: String?, remove: Boolean): BriefPayload {
        val v = value ?: ""
        return when (t) {
            EditTarget.Headline -> p.copy(headline = if (remove) "" else v)
            is EditTarget.Week -> {
                // An index outside the list leaves the payload unchanged, and removing a week
                // entry shifts later indices down by one.
                if (t.index !in p.week.indices) p
                else {
                    val arr = if (remove) p.week.filterIndexed { i, _ -> i != t.index } else p.week.mapIndexed { i, s -> if (i == t.index) v else s }
                    p.copy(week = arr)
                }
            }
            is EditTarget.Push ->
                p.copy(
                    push = if (remove) p.push.filterNot { it.id == t.id }
                    else p.push.map { if (it.id != t.id) it else if (t.field == "title") it.copy(title = v) else it.copy(body = v) },
                )
            is EditTarget.Todo ->
                p.copy(
                    todos = if (remove) p.todos.filterNot { it.id == t.id }
                    else p.todos.map { if (it.id != t.id) it else if (t.field == "title") it.copy(title = v) else it.copy(body = v) },
                )
            is EditTarget.Moving ->
                p.copy(
                    moving = if (remove) p.moving.filterNot { it.id == t.id }
                    else p.moving.map { if (it.id != t.id) it else if (t.field == "title") it.copy(title = v) else it.copy(body = v) },
                )
            // A note's text is replaced whole.
            is EditTarget.MeetingNote ->
                p.copy(
                    meetingNotes = if (remove) p.meetingNotes.filterNot { it.eventId == t.eventId }
                    else p.meetingNotes.map { if (it.eventId != t.eventId) it else it.copy(note = v) },
                )
        }
    }

    // Sends feedback on a line of the brief and applies the returned brief.
    suspend fun sendNote(line: String?, note: String, key: String?) {
        if (readOnly) return
        val clean = note.trim()
        if (clean.isEmpty()) return

        Haptic.light()
        // The key marks which line awaits feedback until apply or failure clears it.
        key?.let { noteKey = it }

        try {
            val r = BriefService.feedback(line.orEmpty(), clean)
            Haptic.success()
            apply(r, fresh = true)
        } catch (failure: Exception) {
            Haptic.warning()
            // An Api.Failure shows its own message; any other error shows the generic text.
            val reconnect = (failure as? Api.Failure)?.message
            noteKey = null
            show(reconnect ?: "Could not send that to the agent")
        }
    }

    // Write through the brief's payload; all local mutations land here.
    internal fun mutatePayload(transform: (BriefPayload) -> BriefPayload) {
        // With no brief held, every local mutation is dropped.
        val r = brief ?: return
        val next = transform(r.payload)
        brief = r.copy(payload = next)
    }

    companion object {
        // One shared store for the app.
        private var instance: BriefStore? = null

        /**
         * Built on first access; the cached response is applied with fresh = false, so its wait
         * clock starts from EPOCH.
         */
        val shared: BriefStore
            get() = instance ?: BriefStore(readOnly = false).also { new ->
                // Seed from the cached response.
                BriefService.cached()?.let { new.apply(it, fresh = false) }
                instance = new
            }

        // Drops the shared store.
        fun reset() {
            // The next access to shared builds a new store from the cache.
            instance = null
        }

        // A read-only store around a given brief.
        fun readOnly(brief: BriefRow?, refs: BriefRefIndex): BriefStore =
            BriefStore(readOnly = true).apply {
                this.brief = brief
                this.refs = refs
                startSettled = true
            }

        fun isWorkEvent(e: BriefCalendarEvent, ownEmail: String): Boolean {
            // Non-recurring events and described series count as work; a bare
            // recurring event counts only when another attendee is outside the
            // own mail domain (or the own domain is unknown).
            if (e.recurringEventId == null) return true
            if (!e.description.isNullOrBlank()) return true
            // Falls back to the session email when no attendee is flagged as self.
            val selfEmail = e.attendees.firstOrNull { it.isSelf }?.email ?: ownEmail
            val selfDomain = selfEmail.lowercase().split("@").getOrElse(1) { "" }
            return e.attendees.any { a ->
                val mail = (a.email ?: "").lowercase()
                if (mail.isEmpty() || a.isSelf || mail == selfEmail.lowercase()) {
                    return@any false
                }
                val domain = mail.split("@").getOrElse(1) { "" }
                selfDomain.isEmpty() || domain != selfDomain
            }
        }
    }
}
