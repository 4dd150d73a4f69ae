/*
 * Lists and edits the workspace's booking links. MeetingsTypesTab loads them once on entry through
 * load, fetches the public base used to build each link's URL, and hands filtering and rows to
 * MeetingsTabContent under pull-to-refresh. Two sheets sit on top. The create form opens whenever
 * store.newMeetingType is bumped, and the edit form is driven by the editing state; its saved
 * result replaces the matching link in place. MtgMeetingTypeForm builds the request body and calls
 * create or update, while MeetingsConfigHeader loads and saves the page-wide durations and time
 * zone on its own.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The Meeting types tab: booking links with their booking counts, and the form that creates or
// edits one.

/** Form fields a booking page can ask for, in the order they are stored. */
val FORM_FIELDS: List<Pair<String, String>> = listOf(
    "name" to "Name",
    "email" to "Email",
    "phone" to "Phone",
    "company" to "Company",
    "notes" to "Notes",
)

/**
 * The offered durations in minutes, in the order their pills appear.
 */
private val DURATIONS = listOf(15, 30, 45, 60, 90)

/** Loads the booking links (with counts) into [links]; a failure sets [error]. */
internal suspend fun load(links: MutableState<List<MtgBookingLink>?>, error: MutableState<String?>) {
    // On failure the previous list is kept and only the error is set; a success clears any old
    // error.
    try {
        links.value = MeetingsService.bookingLinks(true)
        error.value = null
    } catch (e: Exception) {
        error.value = (e as? Api.Failure)?.message ?: "Failed to load meeting types"
    }
}

/**
 * All tab state lives here and is passed down, so the rows and both sheets edit the same links,
 * editing and openRow states.
 */
@Composable
fun MeetingsTypesTab(store: MeetingsStore, bottom: Dp) {
    val scope = rememberCoroutineScope()
    val configOpen = remember { mutableStateOf(false) }
    // Stays null until the first load answers, which lets the content tell "not loaded" apart from
    // an empty list.
    val links = remember { mutableStateOf<List<MtgBookingLink>?>(null) }
    val search = remember { mutableStateOf("") }
    val bookings = remember { mutableStateOf("all") }
    val openRow = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<MtgBookingLink?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // An (origin, path) pair; a link's public URL is origin + path + "/" + slug.
    val base = remember { mutableStateOf<Pair<String, String>?>(null) }
    val creating = remember { mutableStateOf(false) }
    // Runs once when the tab enters composition; base stays null if its call fails, which hides
    // the copy-link pill.
    LaunchedEffect(Unit) {
        load(links, error)
        base.value = runCatching { MeetingsService.bookingBase() }.getOrNull()
    }
    // The page's create action bumps newMeetingType; each bump opens a blank form.
    LaunchedEffect(store.newMeetingType) { if (store.newMeetingType > 0) creating.value = true }

    // Pull-to-refresh reloads only the links; base is fetched just once.
    PullRefresh({ load(links, error) }) {
        MeetingsTabContent(bottom, store, scope, configOpen, links, search, bookings, openRow, editing, error, base)
            .invoke(this)
    }
    if (creating.value) {
        StandardSheet(onDismiss = { creating.value = false }) { StandardSheetContent(base, creating, links).invoke(this) }
    }
    // The saved link replaces the one with the same id and keeps the list order; when links is
    // still null, it stays null.
    editing.value?.let { link ->
        StandardSheet(onDismiss = { editing.value = null }) {
            MtgMeetingTypeForm(link, base.value, { editing.value = null }) { saved ->
                links.value = links.value?.map { if (it.id == saved.id) saved else it }
            }
        }
    }
}

/** The booking page's settings header: default durations and the time zone, saved on demand. */
@Composable
fun MeetingsConfigHeader(store: MeetingsStore, open: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val durations = remember { mutableStateOf<List<Int>>(emptyList()) }
    val zone = remember { mutableStateOf(MtgDate.zone.id) }
    // Keyed on open, so the settings are fetched afresh each time the section opens.
    LaunchedEffect(open.value) {
        if (!open.value) return@LaunchedEffect
        // A cancelled fetch is ignored; any other failure shows a toast and closes the section.
        runCatching { MeetingsService.bookingConfig() }
            .onFailure { if (it !is CancellationException) { MtgToast.error("Couldn't load settings"); open.value = false } }
            .getOrNull()?.let { c ->
            durations.value = c.slotDurations.orEmpty()
            // Missing durations clear the selection, while a missing time zone keeps the current
            // value, which starts as MtgDate.zone.
            c.timezone?.let { zone.value = it }
        }
    }
    Column(
        Modifier.fillMaxWidth().clip(ContinuousShape(16.dp)).background(Palette.card).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth().tap { open.value = !open.value }, verticalAlignment = Alignment.CenterVertically) {
            Text("Booking page settings", Modifier.weight(1f), style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
            IconView(if (open.value) Icon.chevronUp else Icon.chevronDown, 13.dp, tint = Palette.tertiary)
        }
        if (open.value) {
            MtgFieldLabel("Default durations")
            MtgDurationPickerSection(durations)
            // Underscores show as spaces, so America/New_York reads "America/New York".
            MtgFieldLabel("Time zone", subtitle = zone.value.replace('_', ' '))
            MtgPrimaryButton("Save settings", false) {
                scope.launch {
                    runCatching {
                        // This body is sent with camelCase keys, unlike the snake_case body the
                        // meeting type form sends.
                        MeetingsService.saveBookingConfig(mapOf("slotDurations" to durations.value, "timezone" to zone.value))
                    }.onSuccess { MtgToast.success("Saved"); open.value = false }
                        .onFailure { MtgToast.error("Couldn't save") }
                }
            }
        }
    }
}

/** Pills for the offered durations (minutes). */
@Composable
fun MtgDurationPicker(selected: List<Int>, onChange: (List<Int>) -> Unit) {
    MtgFlow(6.dp, 6.dp) {
        for (m in DURATIONS) {
            val on = m in selected
            // Under an hour shows minutes; otherwise it shows hours with ".0" removed: 60 gives
            // "1.0 hr", then "1 hr", and 90 gives "1.5 hr".
            MtgChoicePill(if (m < 60) "$m min" else "${m / 60.0} hr".replace(".0 ", " "), on) {
                // Removing keeps the order; adding re-sorts, so [30, 60] plus 15 gives [15, 30,
                // 60].
                onChange(if (on) selected - m else (selected + m).sorted())
            }
        }
    }
}

/** Search, the booked filter and one row per meeting type, with its actions when opened. */
@Composable
fun MeetingsResults(
    filtered: List<MtgBookingLink>,
    all: List<MtgBookingLink>,
    search: MutableState<String>,
    bookings: MutableState<String>,
    openRow: MutableState<String?>,
    scope: CoroutineScope,
    editing: MutableState<MtgBookingLink?>,
    links: MutableState<List<MtgBookingLink>?>,
    error: MutableState<String?>,
    base: MutableState<Pair<String, String>?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BrandField(value = search.value, onChange = { search.value = it }, placeholder = "Search meeting types")
        MtgFlow(6.dp, 6.dp) {
            // These pills only set bookings.value; filtered arrives already narrowed by the
            // caller.
            for ((k, l) in listOf("all" to "All", "booked" to "Booked", "unbooked" to "Not booked")) {
                MtgChoicePill(l, bookings.value == k) { bookings.value = k }
            }
        }
        if (filtered.isEmpty()) {
            Text(if (all.isEmpty()) "No meeting types yet" else "No meeting types match",
                style = Type.sans(13.sp, color = Palette.secondary))
        }
        for (link in filtered) {
            // Only one row is open at a time: tapping the open row closes it, and tapping another
            // moves the open id there.
            val open = openRow.value == link.id
            // Null until base loads, and while it is null the Copy link pill is hidden.
            val url = base.value?.let { (origin, path) -> "$origin$path/${link.effectiveSlug}" }
            Column(
                Modifier.fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.card)
                    .tap { openRow.value = if (open) null else link.id }.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(link.displayName ?: link.name, Modifier.weight(1f), maxLines = 1,
                        style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
                    Text("${link.bookedCount ?: 0} booked", style = Type.sans(12.sp, color = Palette.secondary))
                }
                // Shows the slug plus the durations: slug intro with [15, 30] reads "/intro · 15,
                // 30 min"; null or empty durations show the slug alone.
                Text("/${link.effectiveSlug}" + (link.slotDurations?.takeIf { it.isNotEmpty() }
                    ?.joinToString(", ", prefix = " · ", postfix = " min") ?: ""),
                    style = Type.sans(12.sp, color = Palette.secondary))
                if (open) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (url != null) MtgPill("Copy link", onClick = { copyText(url, "Link copied") })
                        MtgPill("Edit", onClick = { editing.value = link })
                        MtgPill("Delete", onClick = {
                            scope.launch {
                                // Deletes at once with no undo; the reload after it runs whether
                                // the call succeeded or failed.
                                runCatching { MeetingsService.deleteBookingLink(link.id) }
                                    .onSuccess { MtgToast.show("Meeting type deleted") }
                                    .onFailure { MtgToast.error("Failed to delete") }
                                reloadAfterDelete(links, error)
                            }
                        })
                    }
                }
            }
        }
    }
}

/** Create ([link] null) or edit a meeting type. */
@Composable
fun MtgMeetingTypeForm(
    link: MtgBookingLink?,
    base: Pair<String, String>?,
    onClose: () -> Unit,
    onSaved: (MtgBookingLink) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The fields start from the link being edited, or for a new one from empty text, 30 minutes,
    // and name plus email.
    val name = remember { mutableStateOf(link?.name ?: "") }
    val slug = remember { mutableStateOf(link?.effectiveSlug ?: "") }
    val title = remember { mutableStateOf(link?.meetingTitleTemplate ?: "") }
    val durations = remember { mutableStateOf(link?.slotDurations ?: listOf(30)) }
    val fields = remember { mutableStateOf(link?.formFields ?: listOf("name", "email")) }
    val saving = remember { mutableStateOf(false) }
    Column {
        SheetHeader(if (link == null) "New meeting type" else "Edit meeting type", onClose)
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MtgFieldLabel("Name")
            BrandField(value = name.value, onChange = { name.value = it }, placeholder = "Intro call")
            MtgFieldLabel("Link", subtitle = base?.let { "${it.first}${it.second}/${slug.value}" })
            // Typed slugs are lowercased and spaces are turned into hyphens, so "Intro Call"
            // becomes "intro-call"; other characters are kept.
            BrandField(value = slug.value, onChange = { slug.value = it.lowercase().replace(' ', '-') }, placeholder = "intro-call")
            MtgFieldLabel("Meeting title")
            BrandField(value = title.value, onChange = { title.value = it }, placeholder = "{name} and me")
            MtgFieldLabel("Durations")
            MtgDurationPickerSection(durations)
            MtgFieldLabel("Ask for")
            MtgFlow(6.dp, 6.dp) { MtgFieldPills(fields) }
            MtgPrimaryButton(if (link == null) "Create" else "Save", saving.value) {
                // A blank name stops here, before saving is set.
                if (name.value.isBlank()) { MtgToast.error("Enter a name"); return@MtgPrimaryButton }
                saving.value = true
                scope.launch {
                    // A blank slug is derived from the name, with each run of characters outside
                    // a-z and 0-9 becoming one hyphen, so "Intro Call!" becomes "intro-call-". A
                    // blank title goes out as null.
                    val body = mapOf(
                        "name" to name.value.trim(),
                        "slug" to slug.value.ifBlank { name.value.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-") },
                        "meeting_title_template" to title.value.ifBlank { null },
                        "slot_durations" to durations.value,
                        "form_fields" to fields.value,
                    )
                    runCatching {
                        // A null link means create; otherwise the link's id is updated with the
                        // same body.
                        if (link == null) MeetingsService.createBookingLink(body)
                        else MeetingsService.updateBookingLink(link.id, body)
                    }.onSuccess {
                        MtgToast.success(if (link == null) "Meeting type created" else "Saved")
                        // The saved link from the server reaches onSaved before the sheet closes.
                        onSaved(it); onClose()
                    }.onFailure { MtgToast.error((it as? Api.Failure)?.message ?: "Couldn't save") }
                    // Cleared after success or failure so the button can be used again.
                    saving.value = false
                }
            }
        }
    }
}
