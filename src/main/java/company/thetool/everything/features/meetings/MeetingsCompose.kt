/*
 * Keeps a meeting composer's fields in Compose MutableState cells and reads and writes them only
 * through small accessor functions. Two invitee paths feed the same invitee list: picking a
 * contact suggestion, or committing a typed address, which can fall back to the top suggestion.
 * Both paths trim and lowercase emails and clear the typed text and the suggestion list after
 * adding. The save routine checks the inputs, builds a request map from every field state, sets
 * the saving flag, and creates or updates the event on the given scope. It then clears the flag
 * and shows a toast.
 */
@file:JvmMultifileClass
@file:JvmName("MeetingsComposeKt")

package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers of the meetings composer, the contact-suggestion and typed-email helpers,
// and the routine that saves a meeting.

fun readStart(state: MutableState<Instant>): Instant = state.value
fun readEnd(state: MutableState<Instant>): Instant = state.value
fun readTitle(state: MutableState<String>): String = state.value
fun readInvitees(state: MutableState<List<MtgInvitee>>): List<MtgInvitee> = state.value
fun readExpanded(state: MutableState<Boolean>): Boolean = state.value
/**
 * Writing to a MutableState's value makes every composable that reads that state recompose, so
 * these writers also update the UI.
 */
internal fun writeExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAllDay(state: MutableState<Boolean>): Boolean = state.value
internal fun writeAllDay(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDescription(state: MutableState<String>): String = state.value
private fun readLocation(state: MutableState<MtgLocation>): MtgLocation = state.value
private fun readAutoRecord(state: MutableState<Boolean>): Boolean = state.value
internal fun writeAutoRecord(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readReminder(state: MutableState<Int>): Int = state.value
private fun writeReminder(state: MutableState<Int>, value: Int) { state.value = value }
fun readShowAs(state: MutableState<String>): String = state.value
fun readVisibility(state: MutableState<String>): String = state.value
fun readAppColor(state: MutableState<String>): String = state.value
fun readCustomColor(state: MutableState<String?>): String? = state.value
fun readRecurrenceRule(state: MutableState<String>): String = state.value
private fun readPendingText(state: MutableState<String>): String = state.value
fun readBookingLinks(state: MutableState<List<MtgBookingLink>>): List<MtgBookingLink> = state.value
fun readBookingLinkId(state: MutableState<String>): String = state.value
internal fun readSaving(state: MutableState<Boolean>): Boolean = state.value
/**
 * save sets this flag before it launches the store call and clears it when the call ends, whether
 * the call succeeds or fails.
 */
fun writeSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readTypedEmail(state: MutableState<String>): String = state.value
private fun readSuggestions(state: MutableState<List<MtgContactSuggestion>>): List<MtgContactSuggestion> = state.value

/**
 * Clears the typed text and the suggestion list before any check, so picking a blank or duplicate
 * suggestion still resets the field, and the haptic fires either way.
 */
private fun addSuggestion(typedEmailState: MutableState<String>, suggestionsState: MutableState<List<MtgContactSuggestion>>, inviteesState: MutableState<List<MtgInvitee>>, suggestion: MtgContactSuggestion) {
    Haptic.selection()
    val e = suggestion.email.trim().lowercase()
    setTypedEmail(typedEmailState, "")
    setSuggestions(suggestionsState, emptyList())
    if (e.isEmpty()) return
    // Compares against the trimmed, lowercased form, which is how both add paths store emails.
    if (readInvitees(inviteesState).any { it.email == e }) return
    setInvitees(inviteesState, readInvitees(inviteesState) + MtgInvitee(e, suggestion.name, suggestion.imageUrl))
}

/**
 * Commits the typed text as an invitee, or uses the top suggestion when the text is not an
 * address.
 */
internal fun addTyped(typedEmailState: MutableState<String>, suggestionsState: MutableState<List<MtgContactSuggestion>>, inviteesState: MutableState<List<MtgInvitee>>) {
    val e = readTypedEmail(typedEmailState).trim().lowercase()
    if (e.isEmpty()) return
    if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(e)) {
        // Not an address: fall back to the top suggestion, if any
        val top = readSuggestions(suggestionsState).firstOrNull()
        // With text such as "ali" and suggestions loaded, the first suggestion is added and the
        // field is cleared by addSuggestion.
        if (top != null) addSuggestion(typedEmailState, suggestionsState, inviteesState, top)
        else MtgToast.error("Enter a valid email address")
        return
    }
    // On a duplicate the typed text and suggestions stay as they are, so the user can edit the
    // text.
    if (readInvitees(inviteesState).any { it.email == e }) {
        MtgToast.error("Already added")
        return
    }
    Haptic.selection()
    // The typed invitee has only an email, with no name or image, unlike the suggestion path.
    setInvitees(inviteesState, readInvitees(inviteesState) + MtgInvitee(e))
    setTypedEmail(typedEmailState, "")
    setSuggestions(suggestionsState, emptyList())
}

/**
 * Checks run in order and stop at the first failure, each with its own toast. Only after all pass
 * is the request body built and sent.
 */
internal fun save(addGoogleMeet: Boolean, existing: MtgEvent?, selectedAccountId: String, store: MeetingsStore, defaultAccountId: String, scope: CoroutineScope, titleState: MutableState<String>, allDayState: MutableState<Boolean>, endState: MutableState<Instant>, startState: MutableState<Instant>, locationState: MutableState<MtgLocation>, expandedState: MutableState<Boolean>, reminderState: MutableState<Int>, showAsState: MutableState<String>, inviteesState: MutableState<List<MtgInvitee>>, descriptionState: MutableState<String>, visibilityState: MutableState<String>, customColorState: MutableState<String?>, appColorState: MutableState<String>, autoRecordState: MutableState<Boolean>, bookingLinkIdState: MutableState<String>, recurrenceState: MutableState<String>, savingState: MutableState<Boolean>, onSaved: () -> Unit) {
    val title = readTitle(titleState).trim()
    if (title.isEmpty()) { MtgToast.error("Enter a meeting title"); return }
    // All-day events skip this check because their end is computed below from the start.
    if (!readAllDay(allDayState) && (readEnd(endState) <= readStart(startState))) {
        MtgToast.error("End time must be after start time")
        return
    }
    // Blocks saving a video location whose provider marks its link as required while the link is
    // blank.
    if (readLocation(locationState).kind == MtgLocation.Kind.Video &&
        MtgLocation.providerLink(readLocation(locationState).videoProvider) == "required" &&
        readLocation(locationState).videoLink.isBlank()
    ) {
        MtgToast.error("Paste the ${MtgLocation.providerLabel(readLocation(locationState).videoProvider)} link")
        return
    }
    // The address is required only in the collapsed form. The expanded form lets an in-person
    // location save without one.
    if (!readExpanded(expandedState) && readLocation(locationState).kind == MtgLocation.Kind.InPerson && readLocation(locationState).address.isBlank()) {
        MtgToast.error("Add the address, or switch to another location")
        return
    }

    // All-day events span exactly one day: a start at 15:30 becomes the start of that day, and the
    // end becomes that start plus one day, ignoring the end state.
    val start = if (readAllDay(allDayState)) MtgDate.startOfDay(readStart(startState)) else readStart(startState)
    val end = if (readAllDay(allDayState)) start.plus(1, ChronoUnit.DAYS) else readEnd(endState)

    val body: MutableMap<String, Any?> = mutableMapOf(
        "title" to title,
        "start" to MtgDate.iso(start),
        "end" to MtgDate.iso(end),
        "addGoogleMeet" to addGoogleMeet,
        "meetingLocation" to readLocation(locationState).json,
        "allDay" to readAllDay(allDayState),
        "reminderMinutes" to readReminder(reminderState),
        "showAs" to readShowAs(showAsState),
    )
    // The "location" key is sent only when the guest line is non-empty.
    val guest = readLocation(locationState).guestLine.takeIf { it.isNotEmpty() }
    if (guest != null) body["location"] = guest

    // In the collapsed form attendees are always sent, even as an empty list. In the expanded form
    // they are sent only when there are some, or on an edit (where the last one removed is uninvited).
    if (readInvitees(inviteesState).isNotEmpty() || !readExpanded(expandedState) || existing != null) {
        // Each attendee becomes a map with "email" and, only when present, "displayName".
        body["attendees"] = readInvitees(inviteesState).map { inv ->
            buildMap<String, String> {
                put("email", inv.email)
                inv.displayName?.let { put("displayName", it) }
            }
        }
    }

    if (readExpanded(expandedState)) {
        // A blank description is omitted on create. On edit it is sent as an empty string.
        val desc = readDescription(descriptionState).trim().takeIf { it.isNotEmpty() }
        // An edit sends an emptied description and a Default visibility too, so they are kept on the event.
        if (desc != null || existing != null) body["description"] = desc.orEmpty()
        if (readVisibility(visibilityState) != "default" || existing != null) body["visibility"] = readVisibility(visibilityState)
    }
    val customHex = readCustomColor(customColorState)
    // Exactly one color kind carries a value: a custom hex blanks appColor, otherwise
    // customColorHex is blanked.
    if (customHex != null) {
        body["appColor"] = ""
        body["customColorHex"] = customHex
    } else {
        body["appColor"] = readAppColor(appColorState)
        body["customColorHex"] = ""
    }

    if (existing != null) {
        // An edit sends only the event's own calendarAccountId, if it has one. The create-only
        // fields below are skipped.
        existing.sourceAccountId?.let { body["calendarAccountId"] = it }
    } else {
        // Auto-record is forced off when no Meet link is requested.
        body["autoRecord"] = if (addGoogleMeet) readAutoRecord(autoRecordState) else false
        if (readExpanded(expandedState) && readBookingLinkId(bookingLinkIdState).isNotEmpty()) {
            body["bookingLinkId"] = readBookingLinkId(bookingLinkIdState)
        }
        // The recurrence rule is built from the raw start state, not the all-day start, and is
        // omitted when rrule returns null.
        if (readExpanded(expandedState)) rrule(readRecurrenceRule(recurrenceState), readStart(startState))?.let { body["recurrence"] = listOf(it) }
        // With several calendars, the default account means "all of them"
        if (selectedAccountId.isNotEmpty() && store.sources.size > 1) {
            // With three sources and the default account selected, all three account ids are sent.
            // Any other selection sends just that one. With one source, or no selection, the key
            // is left out.
            body["calendarAccountIds"] = if (selectedAccountId == defaultAccountId) store.sources.map { it.accountId } else listOf(selectedAccountId)
        }
    }

    // The flag is set before launching, so the UI can show the saving state at once.
    writeSaving(savingState, true)
    scope.launch {
        // Any exception from the store call turns into ok = false and the error toast.
        val ok = runCatching {
            // Sends a read-only copy of the body. For a create, notifyGuests reads the expanded
            // state when the coroutine runs.
            if (existing != null) store.updateEvent(existing, body.toMap())
            else store.createEvent(body.toMap(), notifyGuests = readExpanded(expandedState))
        }.isSuccess
        // The flag is cleared before the toasts, on success and on failure.
        writeSaving(savingState, false)
        if (ok) {
            MtgToast.success("Saved")
            // onSaved runs only after a successful store call.
            onSaved()
        } else {
            MtgToast.error("Couldn't save")
        }
    }
}

/** Picks a contact suggestion as an invitee (the composer's suggestion rows call it so). */
internal fun add(typedEmailState: MutableState<String>, suggestionsState: MutableState<List<MtgContactSuggestion>>, inviteesState: MutableState<List<MtgInvitee>>, suggestion: MtgContactSuggestion) =
    addSuggestion(typedEmailState, suggestionsState, inviteesState, suggestion)

/** [save] for callers that hold the composer's states untyped; each state keeps [save]'s slot and type. */
@Suppress("UNCHECKED_CAST")
@JvmName("saveStates")
internal fun save(addGoogleMeet: Boolean, existing: MtgEvent?, selectedAccountId: String, store: MeetingsStore, defaultAccountId: String, scope: CoroutineScope, title: MutableState<*>, allDay: MutableState<*>, end: MutableState<*>, start: MutableState<*>, location: MutableState<*>, expanded: MutableState<*>, reminder: MutableState<*>, showAs: MutableState<*>, invitees: MutableState<*>, description: MutableState<*>, visibility: MutableState<*>, customColor: MutableState<*>, appColor: MutableState<*>, autoRecord: MutableState<*>, bookingLinkId: MutableState<*>, recurrence: MutableState<*>, saving: MutableState<*>, onSaved: () -> Unit) =
    save(
        addGoogleMeet, existing, selectedAccountId, store, defaultAccountId, scope,
        title as MutableState<String>, allDay as MutableState<Boolean>, end as MutableState<Instant>,
        start as MutableState<Instant>, location as MutableState<MtgLocation>, expanded as MutableState<Boolean>,
        reminder as MutableState<Int>, showAs as MutableState<String>, invitees as MutableState<List<MtgInvitee>>,
        description as MutableState<String>, visibility as MutableState<String>, customColor as MutableState<String?>,
        appColor as MutableState<String>, autoRecord as MutableState<Boolean>, bookingLinkId as MutableState<String>,
        recurrence as MutableState<String>, saving as MutableState<Boolean>, onSaved,
    )
