/*
 * Create and edit form for a meeting, shown as a sheet with a short form that grows into a full
 * one. Each field lives in a Compose state object, and most are keyed on compose.id so that a new
 * compose reseeds them from compose or from the edited event. The view reads and writes these
 * through delegated vars. Helpers such as save, the contact search, the date and time fields and
 * the menu anchors get the state objects themselves, so they share live state with the sheet.
 * Three effects run alongside: one loads booking links, one pushes title edits to the store, and
 * one searches contacts as the query changes.
 */
package company.thetool.everything.features.meetings

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.Capsule
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.LocalDark
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/**
 * Reminder choices as minutes-before plus label, shown in this order by the Reminders menu. The
 * selected row is the one whose minutes equal the reminder state, and 0 is labelled "None".
 */
internal val REMINDERS: List<Pair<Int, String>> = listOf(
    0 to "None", 5 to "5 minutes before", 10 to "10 minutes before",
    15 to "15 minutes before", 30 to "30 minutes before",
    60 to "1 hour before", 1440 to "1 day before",
)

/**
 * Example link text per video provider key; the whatsapp and facetime entries mark the link as
 * optional.
 */
internal val PLACEHOLDERS: Map<String, String> = mapOf(
    "zoom" to "https://zoom.us/j/...",
    "teams" to "https://teams.microsoft.com/l/meetup-join/...",
    "webex" to "https://company.webex.com/meet/...",
    "whatsapp" to "https://call.whatsapp.com/video/... (optional)",
    "facetime" to "https://facetime.apple.com/join#... (optional)",
    "other" to "https://...",
)

// ── Composer ────────────────────────────────────────────────────────────────

/** Create / edit sheet for a meeting. The editable fields are seeded from
 *  [compose] (or the event being edited) and reseeded whenever
 *  [MeetingsStore.Compose.id] changes. */
@Composable
internal fun MtgComposer(
    store: MeetingsStore,
    compose: MeetingsStore.Compose,
    onClose: () -> Unit,
) {
    // A remembered scope is tied to this composable, so work that save launches from a click is
    // cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // A non-null event puts the sheet in edit mode: it seeds the fields, picks the header and
    // button labels, and hides the calendar, meeting type and repeat pickers.
    val editing = compose.editing

    // Each field keeps both its State object, which is handed to helpers, and a delegated var for
    // the view; both point at the same value.
    val startState = remember(compose.id) { mutableStateOf(compose.start) }
    var start by startState
    val endState = remember(compose.id) { mutableStateOf(compose.end) }
    var end by endState
    // A null summary falls back to compose.title, but an empty summary stays empty; for example, "
    // Sync " seeds "Sync".
    val titleState = remember(compose.id) { mutableStateOf(editing?.summary?.trim() ?: compose.title) }
    var title by titleState
    // Edit mode takes the event's attendees that have an address.
    val inviteesState = remember(compose.id) {
        // The compose attendees are used only when the event's attendee list itself is null; an
        // event whose attendees all lack an email seeds an empty list.
        mutableStateOf(
            editing?.attendees?.mapNotNull { attendee ->
                attendee.email?.let { MtgInvitee(it, attendee.displayName) }
            } ?: compose.attendees
        )
    }
    var invitees by inviteesState
    // Only read here; the "More options" button flips it to true through writeExpanded, and
    // nothing in this sheet sets it back.
    val fullState = remember(compose.id) { mutableStateOf(compose.full) }
    val full by fullState
    // New meetings always start as timed meetings.
    val allDayState = remember(compose.id) { mutableStateOf(editing?.isAllDay ?: false) }
    val allDay by allDayState
    val bodyState = remember(compose.id) {
        // The edited description loses its attachment part and outer whitespace; a new meeting
        // starts with an empty body.
        mutableStateOf(editing?.let { MtgText.stripAttachments(it.description).trim() } ?: "")
    }
    var body by bodyState
    val locationState = remember(compose.id) {
        // New meetings default to MtgLocation.meet.
        mutableStateOf(editing?.let { MtgLocation.decode(it) } ?: MtgLocation.meet)
    }
    var location by locationState
    // Not keyed on compose.id, unlike the fields above, so this and the other plain remember
    // fields below (not the reminder, Show as, Visibility, repeat, calendar and meeting type) keep their values when the sheet is reseeded for another compose. It reaches
    // the save as googleMeet only when the location is a Google Meet video.
    val conferenceState = remember { mutableStateOf(true) }
    val conference by conferenceState

    // Only the first reminder override of an edited event seeds the choice, so overrides of 30 and
    // 5 give 30. With no override, or for a new meeting, it starts at 10.
    val reminderState = remember(compose.id) { mutableStateOf<Int?>(editing?.reminders?.overrides?.firstOrNull()?.minutes ?: 10) }
    var reminder by reminderState
    // Only a transparency of "transparent" maps to "free"; any other value, null, or a new meeting
    // gives "busy".
    val showAsState = remember(compose.id) { mutableStateOf<String?>(if (editing?.transparency == "transparent") "free" else "busy") }
    var showAs by showAsState
    // A null event visibility falls back to "default".
    val visibilityState = remember(compose.id) { mutableStateOf<String?>(editing?.visibility ?: "default") }   // default / public / private
    var visibility by visibilityState
    // "auto" is used when the event has no app colour; the custom hex may stay null.
    val colourKeyState = remember(compose.id) {
        mutableStateOf(editing?.appColor ?: "auto")
    }
    val customHexState = remember(compose.id) {
        mutableStateOf(editing?.customHex)
    }
    // Starts as "none" even when editing, since the repeat menu is only offered for new meetings.
    val repeatState = remember(compose.id) { mutableStateOf("none") }
    var repeat by repeatState
    // An empty string means no explicit pick; see how calendar resolves it below.
    var calendarChoice by remember(compose.id) { mutableStateOf("") }
    // Filled by loadMeetingTypes and not reset when compose.id changes.
    val bookingLinksState = remember { mutableStateOf<List<MtgBookingLink>>(emptyList()) }
    // An empty string stands for the "None" meeting type.
    val meetingTypeState = remember(compose.id) { mutableStateOf("") }
    var meetingType by meetingTypeState
    // Checked before every save and shown as the primary button's busy flag, so a second tap or a
    // keyboard Done cannot start another save.
    val savingState = remember { mutableStateOf(false) }
    // The query and its suggestions are plain remembers, so a half-typed search survives a reseed.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val suggestionsState = remember { mutableStateOf<List<MtgContactSuggestion>>(emptyList()) }
    val suggestions by suggestionsState

    // Both the Video kind and the "google_meet" provider string are required; a video location
    // with any other provider does not count.
    val isGoogleMeet = location.kind == MtgLocation.Kind.Video &&
        location.videoProvider == "google_meet"
    // No explicit choice yet means the first connected calendar.
    val calendar = calendarChoice.ifEmpty {
        // With no sources, or a first source whose accountId is null, this resolves to an empty
        // string.
        store.sources.firstOrNull()?.accountId ?: ""
    }
    // Sentinel calendar id, compared against calendar to mean "write to every source"; it is
    // chosen only from the Calendar menu.
    val allCalendars = "__all__"

    // The Unit key runs this once per entry into composition, not again when compose.id changes,
    // so it uses the editing value seen first.
    LaunchedEffect(Unit) {
        loadMeetingTypes(editing, bookingLinksState)
    }
    // Restarts on every title change, cancelling the previous run, so the store follows the latest
    // typed title.
    LaunchedEffect(title) {
        updateComposeTitle(store, compose, titleState)
    }
    // Each keystroke restarts the search and cancels the one in flight; the search reads and
    // writes the shared query, suggestion and invitee states.
    LaunchedEffect(query) {
        runContactSearch(queryState, suggestionsState, inviteesState)
    }

    // ── Save ──
    fun save() {
        if (readSaving(savingState)) return
        // The arguments are positional, so their order must match the helper's parameter list
        // exactly.
        save(
            isGoogleMeet, editing, calendar, store, allCalendars, scope, titleState, allDayState, endState,
            startState, locationState, fullState, reminderState, showAsState, inviteesState, bodyState,
            visibilityState, customHexState, colourKeyState, conferenceState, meetingTypeState, repeatState,
            savingState, onClose,
        )
    }

    // ── View ──
    Column {
        // Edit mode wins over full, so an edited event always shows "Edit meeting".
        SheetHeader(
            when {
                editing != null -> "Edit meeting"
                full -> "Schedule meeting"
                else -> "New meeting"
            },
            onClose,
        )

        // Weight with fill = false lets the scrolling body be measured after the footer. The
        // footer stays on screen, and the body shrinks to its content when it is short.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 24.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Title
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The compact form hides field labels and uses shorter placeholders.
                if (full) MtgFieldLabel("Title")
                // Autofocus applies only to a new meeting with an empty title, and Done saves only
                // in the compact form.
                BrandField(
                    value = title, onChange = { title = it },
                    placeholder = if (full) "Meeting title" else "Add title",
                    autoFocus = editing == null && title.isEmpty(),
                    onDone = { if (!full) save() },
                )
            }

            // When
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MtgFieldLabel("When", modifier = Modifier.weight(1f))
                    if (full) {
                        Text("All-day", modifier = Modifier.padding(end = 8.dp),
                            style = Type.sans(13.sp, color = Palette.ink))
                        // Turning all-day on snaps start to the start of its day and sets end one
                        // day later. Turning it off sets start to 09:00 on the same local date in
                        // MtgDate.zone and end one hour later. For example, Tue 14:30 becomes Tue
                        // 00:00 to Wed 00:00, and turning it off again gives Tue 09:00 to 10:00,
                        // so the earlier times are lost.
                        MtgToggle(allDay, {
                            writeAllDay(allDayState, it)
                            if (it) { start = MtgDate.startOfDay(start); end = start.plus(1, ChronoUnit.DAYS) }
                            else { start = MtgDate.local(start).toLocalDate().atTime(9, 0).atZone(MtgDate.zone).toInstant()
                                end = start.plusSeconds(3600) }
                        })
                    }
                }
                MtgFieldBox {
                    // Each date and time field gets both the start and end states, so one edit can
                    // move either bound.
                    with(MtgDateField(startState, endState)) { invoke() }
                }
                if (!allDay) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MtgFieldBox(Modifier.weight(1f)) {
                            with(MtgStartTimeField(startState, endState)) { invoke() }
                        }
                        Text("to", style = Type.caption)
                        MtgFieldBox(Modifier.weight(1f)) {
                            with(MtgEndTimeField(startState, endState)) { invoke() }
                        }
                    }
                    // A meeting that ends on a later day shows the full end date and time under
                    // the pickers.
                    if (!MtgDate.sameDay(start, end))
                        Text("Ends ${MtgDate.format(end, "EEE d MMM, h:mm a")}",
                            style = Type.sans(12.sp, color = Palette.secondary))
                }
            }

            // Guests
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (full) MtgFieldLabel("Attendees")
                if (invitees.isNotEmpty()) {
                    // The pills get the invitee state itself, so they can change the list
                    // directly.
                    MtgFlow { MtgAttendeePills(inviteesState)() }
                }
                // Email keyboard, no capitals and no autocorrect suit typed addresses; Done tries
                // to add the typed text as an invitee.
                BrandField(
                    value = query,
                    onChange = { query = it },
                    placeholder = if (full) "Name or email" else "Add people",
                    keyboard = KeyboardType.Email, capital = KeyboardCapitalization.None,
                    autoCorrect = false,
                    onDone = { addTyped(queryState, suggestionsState, inviteesState) },
                )
                if (suggestions.isNotEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(ContinuousShape(14.dp))
                            .background(Palette.card)
                            .border(1.dp, Palette.hairline, ContinuousShape(14.dp)),
                    ) {
                        // At most six suggestions are listed, even when the search returns more.
                        suggestions.take(6).forEach { suggestion ->
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .tap(pressScale = 1f) { onSuggestionClick(suggestion, queryState, suggestionsState, inviteesState) }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // A suggestion without a name falls back to its email for both the
                                // avatar and the title line.
                                Avatar(suggestion.name ?: suggestion.email, suggestion.imageUrl, 30.dp)
                                Column(modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    Text(suggestion.name ?: suggestion.email, maxLines = 1,
                                        style = Type.sans(15.sp, weight = FontWeight.Medium, color = Palette.ink))
                                    // A null company is dropped by listOfNotNull, so the separator
                                    // appears only when a company is present.
                                    Text(listOfNotNull(suggestion.email, suggestion.companyName).joinToString(" \u00b7 "),
                                        maxLines = 1,
                                        style = Type.sans(12.sp, color = Palette.secondary))
                                }
                            }
                        }
                    }
                }
            }

            // The conference toggle writes through writeAutoRecord, and the location fields are
            // told whether this is a new meeting and who is invited.
            MtgLocationFields(store, location, { location = it }, conference, { writeAutoRecord(conferenceState, it) },
                editing == null, invitees)

            // Shown only for new meetings when more than one calendar source is connected.
            if (editing == null && store.sources.size > 1) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    MtgFieldLabel("Calendar")
                    // With 2 sources the label reads "Both calendars"; with 3 or more it reads
                    // "All calendars".
                    val everywhereLabel = if (store.sources.size == 2) "Both calendars" else "All calendars"
                    GlassMenu(anchor = { MtgCalendarLabel(calendar, allCalendars, everywhereLabel, store)() }) {
                        item(everywhereLabel, selected = calendar == allCalendars) { calendarChoice = allCalendars }
                        store.sources.forEach { source ->
                            item(source.email, selected = calendar == source.accountId) {
                                // A source with a null accountId stores an empty choice, which
                                // resolves back to the first source.
                                calendarChoice = source.accountId ?: ""
                            }
                        }
                    }
                    val first = store.sources.firstOrNull()
                    // Name the consequence of writing to every calendar.
                    if (calendar == allCalendars && first != null) {
                        // Picks singular or plural wording: with 2 sources, "The other calendar
                        // gets a copy"; with 3, "The other calendars get a copy".
                        val others = if (store.sources.size == 2) "calendar gets" else "calendars get"
                        // The note about copies without guests appears only in the full form.
                        Text(
                            if (invitees.isEmpty())
                                "The meeting is created on every connected calendar."
                            else "Guests are invited once, from ${first.email}." +
                                (if (full) " The other $others a copy with no guests." else ""),
                            style = Type.sans(12.sp, color = Palette.secondary),
                        )
                    }
                }
            }

            if (full) {
                // Offered only for new meetings, and only once loadMeetingTypes has produced at
                // least one booking link.
                if (editing == null && readBookingLinks(bookingLinksState).isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        MtgFieldLabel("Meeting type")
                        GlassMenu(anchor = { MtgMeetingTypeLabel(bookingLinksState, meetingTypeState)() }) {
                            item("None", selected = meetingType.isEmpty()) { meetingType = "" }
                            for (link in readBookingLinks(bookingLinksState)) {
                                item(link.name, selected = meetingType == link.id) { meetingType = link.id }
                            }
                        }
                        Text("Used for metrics on the Meeting types page",
                            style = Type.sans(12.sp, color = Palette.secondary))
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        IconView(Icon.bell, 14.dp, tint = Palette.secondary)
                        MtgFieldLabel("Reminders")
                    }
                    // The anchor reads the reminder state, so its label follows the selected
                    // entry.
                    GlassMenu(anchor = { ReminderLabelContent(reminderState)() }) {
                        for ((minutes, label) in REMINDERS) {
                            item(label, selected = reminder == minutes) { reminder = minutes }
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        MtgFieldLabel("Show as")
                        GlassMenu(anchor = { ShowAsLabelContent(showAsState)() }) {
                            item("Busy", selected = showAs == "busy") { showAs = "busy" }
                            item("Free", selected = showAs == "free") { showAs = "free" }
                        }
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        MtgFieldLabel("Visibility")
                        GlassMenu(anchor = { VisibilityLabelContent(visibilityState)() }) {
                            // Menu labels capitalise the stored value, so "private" shows as
                            // "Private" while the state keeps the lowercase form.
                            for (option in listOf("default", "public", "private")) {
                                item(option.replaceFirstChar { it.uppercase() }, selected = visibility == option) {
                                    visibility = option
                                }
                            }
                        }
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    MtgFieldLabel("Calendar color")
                    val dark = LocalDark.current
                    // The current dark-mode flag goes to the swatches with both colour states, so
                    // a preset key and a custom hex can be edited together.
                    MtgFlow(8.dp, 8.dp) { AppColorSwatches(colourKeyState, customHexState, dark) }
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    MtgFieldLabel("Description")
                    // ImeAction.Default keeps the keyboard's Enter for new lines instead of
                    // triggering a save.
                    BrandField(
                        value = body, onChange = { body = it },
                        placeholder = "Meeting agenda or notes...",
                        singleLine = false, minLines = 3, imeAction = ImeAction.Default,
                    )
                }

                if (editing == null) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        MtgFieldLabel("Repeats")
                        // The repeat options are recomputed from the current start on each
                        // recomposition, so they follow date changes.
                        val options = repeatOptions(start)
                        GlassMenu(anchor = { MtgRepeatRuleLabel(options, repeatState)() }) {
                            for ((rule, label) in options) {
                                item(label, selected = repeat == rule) { repeat = rule }
                            }
                        }
                    }
                }
            }
        }

        // Footer outside the scrolling body, so the summary and buttons stay visible.
        Column(
            modifier = Modifier.fillMaxWidth().background(Palette.panel)
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (full) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // In the full form the footer sums up the date and either "All day" or the
                    // time range with its duration.
                    Text(MtgDate.format(start, "EEE d MMM"), maxLines = 1,
                        style = Type.sans(14.sp, weight = FontWeight.Medium, color = Palette.ink))
                    Text(
                        if (allDay) "All day"
                        else "${MtgDate.time(start)} to ${MtgDate.time(end)} (${MtgDate.durationLabel(start, end)})",
                        maxLines = 1,
                        style = Type.sans(14.sp, color = Palette.secondary),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The compact form offers "More options", which expands the sheet for the rest of
                // its life.
                if (!full) {
                    Row(
                        modifier = Modifier.height(48.dp).clip(Capsule)
                            .tap { writeExpanded(fullState, true) }
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        IconView(Icon.settings, 15.dp)
                        Text("More options",
                            style = Type.sans(15.sp, weight = FontWeight.Medium, color = Palette.ink))
                    }
                }
                // The label is "Save changes" when editing, "Send" in the full form and "Save"
                // otherwise; the busy flag comes from the saving state.
                MtgPrimaryButton(
                    if (editing != null) "Save changes" else if (full) "Send" else "Save",
                    readSaving(savingState),
                    modifier = Modifier.weight(1f),
                ) { save() }
            }
        }
    }
}
