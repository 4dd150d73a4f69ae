package company.thetool.everything.features.meetings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Haptic
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** The events deleted and still in their undo window, on every Meetings page. */
val MeetingsPendingDeletes = mutableStateListOf<String>()

/** Everything the meetings feature keeps in one place: nav tab, calendar
 *  navigation, instant-save window, resolved identities, and the settings caches.
 *  Only the zones and the hour zoom are persisted. */
class MeetingsStore(val scope: CoroutineScope) {
    // Starts on Calendar.
    var tab by mutableStateOf(Tab.Calendar)
    enum class Tab(val raw: String, val label: String) {
        Calendar("calendar", "Calendar"),
        Agenda("agenda", "Agenda"),
        Recordings("recordings", "Recordings"),
        MeetingTypes("meeting-types", "Meeting types");

        companion object {
            /**
             * Returns null for null or unknown input.
             */
            fun of(raw: String?): Tab? = entries.firstOrNull { it.raw == raw }
        }
    }

    // Calendar tab navigation.
    var calMode by mutableStateOf(Mode.Day)
    /** The day the calendar views are anchored on. */
    var calAnchor by mutableStateOf(LocalDate.now(MtgDate.zone))
    var calMonthOpen by mutableStateOf(false)
    var calPickerMonth by mutableStateOf(MtgDate.startOfMonth(LocalDate.now(MtgDate.zone)))
    var calOptionsOpen by mutableStateOf(false)
    /** Bumped whenever the calendar should park on its anchor again. */
    var calParkToken by mutableIntStateOf(0)

    fun calToday() {
        Haptic.light()
        val t = LocalDate.now(MtgDate.zone)
        calAnchor = t; calPickerMonth = MtgDate.startOfMonth(t)
        // The token is bumped even if the anchor already is today, so the view still re-parks.
        calParkToken += 1
    }

    fun calToggleMonth() {
        Haptic.light()
        // Each toggle resets the picker to the anchor's month.
        calPickerMonth = MtgDate.startOfMonth(calAnchor)
        calMonthOpen = !calMonthOpen
    }

    fun calStep(dir: Int) {
        if (calMonthOpen) {
            // While the month picker is open, stepping pages only the picker. The anchor stays put
            // and the calendar does not re-park.
            calPickerMonth = calPickerMonth.plusMonths(dir.toLong()); return
        }
        calAnchor = when (calMode) {
            Mode.Day -> calAnchor.plusDays(dir.toLong())
            Mode.Week -> calAnchor.plusDays(dir * 7L)
            // plusMonths clamps to the month's last day, e.g. Jan 31 + 1 → Feb 28 (29 in a leap
            // year).
            Mode.Month -> calAnchor.plusMonths(dir.toLong())
        }
        calParkToken += 1
    }

    enum class Mode { Day, Week, Month }

    val userId: String? get() = Auth.userId?.lowercase()

    var connected by mutableStateOf<Boolean?>(null)
    var calendarHint by mutableStateOf<String?>(null)

    /** The selected meeting timezones, persisted as one comma-separated list of at
     *  most [MAX_ZONES]. Defaults to just [MtgDate.zone]. */
    var zones by mutableStateOf(loadZones())
        private set

    fun updateZones(next: List<String>) {
        // Zones beyond MAX_ZONES are dropped. An empty list is saved as "" and loads back as the
        // default zone.
        zones = next.take(MAX_ZONES)
        EverythingApp.prefs.edit().putString(ZONES_KEY, zones.joinToString(",")).apply()
    }

    // Calendar hour zoom: the height of one hour in the time grid, persisted
    // like the zones.
    var hourHeight by mutableStateOf(EverythingApp.prefs.getFloat("calendar-hour-height", 52f))
        private set
    fun updateHourHeight(v: Float) {
        hourHeight = v; EverythingApp.prefs.edit().putFloat("calendar-hour-height", v).apply()
    }

    // Resolved identities per lowercased attendee key + the Workspace id.
    val records = mutableStateMapOf<String, MtgRecord>()
    val googleNames = mutableStateMapOf<String, String>()
    var workspaceId by mutableStateOf<String?>(null)
    var internalEmails by mutableStateOf<Set<String>>(emptySet())
    var internalDomains by mutableStateOf<Set<String>>(emptySet())

    // Source accounts, the hidden source account ids, and the team members.
    var sources by mutableStateOf<List<MtgSource>>(emptyList())
    var hidden by mutableStateOf<List<String>>(emptyList())
    var team by mutableStateOf<List<MtgTeamMember>>(emptyList())
    var selectedTeam by mutableStateOf<List<String>>(emptyList())

    // Instant-save window: data may still be stale for 90s after a write.
    private var lastWrite: Instant? = null
    /**
     * True only within 90 seconds of the last didWrite. It compares whole epoch seconds and is
     * false before any write.
     */
    val mayBeStale: Boolean get() = lastWrite?.let { Instant.now().epochSecond - it.epochSecond < 90 } == true

    // A write clears the shared event cache and bumps [revision] so loaders re-fetch.
    var revision by mutableIntStateOf(0)
    fun didWrite() { eventCache.clear(); lastWrite = Instant.now(); revision++ }

    // Event cache shared by the calendar views, cleared on every write.
    val eventCache = mutableMapOf<String, List<MtgEvent>>()

    /** The event whose details are open. */
    var openEvent by mutableStateOf<MtgEvent?>(null)
    /** A meeting being composed (new, or editing an existing event). */
    data class Compose(
        val start: Instant, val end: Instant, val title: String = "",
        val attendees: List<MtgInvitee> = emptyList(),
        val editing: MtgEvent? = null, val full: Boolean = false,
        val id: String = UUID.randomUUID().toString(),
    )
    /**
     * Compose.copy keeps the id, and only a new Compose gets a fresh one.
     */
    var compose by mutableStateOf<Compose?>(null)
    /** Which meeting type to preselect in the new-meeting form. */
    var newMeetingType by mutableIntStateOf(0)

    var editingKey by mutableStateOf<String?>(null)

    // Soft delete with undo: the event is hidden at once and shown again if the
    // delete is undone or fails. Only `openEvent` clears synchronously. Shared, so a Meetings
    // page opened meanwhile hides the event too.
    val pendingDeletes = MeetingsPendingDeletes
    fun delete(ev: MtgEvent) {
        // Events without an id cannot be deleted.
        val id = ev.id ?: return
        openEvent = null
        // Adding the id to pendingDeletes hides the event through visible(), and removing it shows
        // the event again. The commit runs in the app's scope: the toast outlives the page.
        MtgToast.deleteWithUndo(
            AppSession.scope, "Event deleted",
            { pendingDeletes.add(id) },
            { pendingDeletes.remove(id) },
            {
                MeetingsService.deleteEvent(ev)
                // The cache is cleared before the id leaves pendingDeletes.
                didWrite()
                pendingDeletes.remove(id)
            },
            { pendingDeletes.remove(id); MtgToast.error("Failed to delete event") },
        )
    }
    fun visible(events: List<MtgEvent>): List<MtgEvent> {
        // Hidden accounts and pending deletes are filtered out; moved events show
        // their new times.
        val gone = hidden.toSet(); val deleting = pendingDeletes.toSet()
        return events.mapNotNull { e ->
            if ((e.id != null && deleting.contains(e.id)) || (e.sourceAccountId != null && gone.contains(e.sourceAccountId))) null
            else moves[e.key]?.let { m -> e.moved(m.first, m.second) } ?: e
        }
    }

    // Instant reschedule: the event shows at its target at once, until the update
    // settles; error toast on failure.
    val moves = mutableStateMapOf<String, Pair<Instant, Instant>>()
    fun settleMoves() = moves.clear()
    fun reschedule(ev: MtgEvent, start: Instant, end: Instant) {
        // Events without a start or end are ignored: no move is recorded and no request is sent.
        val originalStart = ev.startInstant ?: return
        val originalEnd = ev.endInstant ?: return
        val key = ev.key
        // The move is keyed by event key, and visible() shows these times until the entry is
        // removed.
        moves[key] = start to end
        Haptic.success()
        scope.launch {
            val r = runCatching {
                MeetingsService.reschedule(ev, start, end)
            }
            // A null result counts as failure. didWrite bumps revision before the move override is
            // dropped, so loaders are already asked to refetch when the event loses its target
            // times.
            if (r.getOrNull() == null) MtgToast.error("Move failed") else didWrite()
            moves.remove(key)
        }
    }

    // Recordings, loaded once.
    var recordings by mutableStateOf<List<MtgRecording>?>(null)
    /**
     * A failed fetch stores an empty list, which counts as loaded, so it is not fetched again.
     */
    suspend fun loadRecordings() { if (recordings != null) return; recordings = runCatching { MeetingsService.recordings() }.getOrDefault(emptyList()) }

    // Attendee keys already sent for resolving.
    private val asked = mutableSetOf<String>()
    /** Resolve identities for every attendee in the events. */
    suspend fun resolveEvents(events: List<MtgEvent>) {
        val batch = LinkedHashMap<String, MtgAttendee>()
        // The LinkedHashMap removes duplicate keys across events and keeps first-seen order; a
        // later attendee with the same key replaces the earlier value. Empty keys are never sent.
        events.forEach { e -> e.attendees.orEmpty().forEach { a -> if (a.key.isNotEmpty() && !asked.contains(a.key)) batch[a.key] = a } }
        if (batch.isEmpty()) return
        // Keys are marked as asked before the request goes out, so a failed or empty resolve is
        // never retried for them.
        asked.addAll(batch.keys)
        resolve(batch.values.toList())
    }
    suspend fun resolve(attendees: List<MtgAttendee>) {
        val r = MeetingsService.attendees(attendees) ?: return
        // Response keys are lowercased. A null value still marks the key as asked but stores no
        // record.
        r.attendees.orEmpty().forEach { (k, v) -> asked.add(k.lowercase()); if (v != null) records[k.lowercase()] = v }
        r.googleNames.orEmpty().forEach { (k, v) -> googleNames[k.lowercase()] = v }
        r.workspaceId?.let { workspaceId = it }
    }

    /** A pill's label: record name > display name > Google name > email. */
    fun nameOf(a: MtgAttendee): String {
        records[a.key]?.name?.takeIf { it.isNotEmpty() }?.let { return it }
        a.displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        googleNames[a.key]?.takeIf { it.isNotEmpty() }?.let { return it }
        // Returns an empty string when nothing else is known.
        return a.email ?: ""
    }

    /** Bring the settings into memory (once). All three fetches run at once
     *  (async) so nothing chains behind another. */
    private var loadedSettings = false
    suspend fun loadSettings() {
        if (loadedSettings) return
        // The flag is set before any fetch, so a concurrent call returns at once and a failed load
        // is never retried.
        loadedSettings = true
        val internals = scope.async { loadInternalEmailsContinuation() }
        val src = scope.async { loadSourcesContinuation() }
        val members = scope.async { loadTeamMembersContinuation() }
        // A null response leaves the previous internal emails and domains untouched.
        internals.await()?.let {
            internalEmails = (it.emails ?: emptyList()).map { e -> e.lowercase().trim() }.toSet()
            internalDomains = (it.domains ?: emptyList()).map { e -> e.lowercase().trim() }.toSet()
        }
        src.await()?.let { sources = it.sources ?: emptyList(); hidden = it.hidden ?: emptyList() }
        team = members.await()
    }

    /** Hide source accounts. Optimistic, rolled back on failure. */
    fun setHiddenSources(next: List<String>) {
        val prev = hidden
        hidden = next
        scope.launch { setHiddenSourcesContinuation(next, this@MeetingsStore, prev) }
    }

    /** Create an event from a composer body; [notifyGuests] asks the server to send the invites. */
    suspend fun createEvent(body: Map<String, Any?>, notifyGuests: Boolean) {
        MeetingsService.saveEvent(null, body + ("sendUpdates" to if (notifyGuests) "all" else "none"))
        didWrite()
    }

    /** Patch an existing event with a composer body. */
    suspend fun updateEvent(ev: MtgEvent, body: Map<String, Any?>) {
        MeetingsService.saveEvent(ev.id, body)
        didWrite()
    }

    /** Open the compose form with a one-hour meeting on [day]. */
    fun newMeeting(day: LocalDate = LocalDate.now(MtgDate.zone), full: Boolean = true) {
        val s = seedStart(day)
        compose = Compose(s, s.plus(1, ChronoUnit.HOURS), full = full)
    }

    companion object {
        const val MAX_ZONES = 5
        private const val ZONES_KEY = "calendar-timezones"
        private fun loadZones(): List<String> {
            val raw = EverythingApp.prefs.getString(ZONES_KEY, null)
            // Empty entries from stray commas are skipped.
            val saved = raw?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
            return saved.ifEmpty { listOf(MtgDate.zone.id) }.take(MAX_ZONES)
        }
    }
}
