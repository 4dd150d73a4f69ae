/*
 * Shows the user's recordings. MeetingsRecordingsTab fetches them from MeetingsService, mirrors
 * the result into store.recordings, and filters the list in memory by search text, source, age and
 * who started the recording. It then draws the cards in a LazyColumn under pull-to-refresh. A
 * change to store.revision reloads both the list and the share origin. Deletes go through
 * MtgToast.deleteWithUndo against a snapshot of the list, and the small helpers copy links to the
 * clipboard, format byte counts and open a recording's page.
 */
package company.thetool.everything.features.meetings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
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
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MeetingsIcons
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// The Recordings tab: the record button, a filter toolbar and the recordings as cards.

/** Copies [text] to the clipboard and confirms with [toast]. */
fun copyText(text: String, toast: String) {
    // The clip's label is the toast text; the success haptic and the toast follow the copy.
    val mgr = EverythingApp.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    mgr.setPrimaryClip(ClipData.newPlainText(toast, text))
    Haptic.success()
    Toasts.show(toast)
}

/** "1.2 MB"-style size. */
fun formatBytes(bytes: Double): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var v = bytes; var i = 0
    // Divides by 1024 until the value drops below 1024 or the unit reaches TB: 1,258,291 gives
    // 1228.8 KB, then 1.2 MB. Values past the TB range stay in TB. Plain bytes print as a whole
    // number, so 900.0 gives "900 B".
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return if (i == 0) "${v.toLong()} B" else "%.1f %s".format(v, units[i])
}

/** The filter toolbar's funnel button; [active] marks that a filter is set. */
@Composable
fun FilterButton(active: Boolean) {
    Box(
        Modifier.size(36.dp).clip(ContinuousShape(10.dp))
            .background(if (active) Palette.ink.copy(alpha = 0.12f) else Palette.oat),
        contentAlignment = Alignment.Center,
    ) { IconView(Icon.filter, 15.dp, tint = if (active) Palette.ink else Palette.secondary) }
}

/**
 * Plain getters and setters over single states; none of them checks or transforms the value.
 */
fun searchText(s: MutableState<String>): String = s.value
fun setSearchText(s: MutableState<String>, v: String) { s.value = v }
fun sourceText(s: MutableState<String>): String = s.value
fun setSourceText(s: MutableState<String>, v: String) { s.value = v }
fun dateText(s: MutableState<String>): String = s.value
fun setDateText(s: MutableState<String>, v: String) { s.value = v }
fun autoText(s: MutableState<String>): String = s.value
fun setAutoText(s: MutableState<String>, v: String) { s.value = v }
fun isGallery(s: MutableState<Boolean>): Boolean = s.value
fun setGallery(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun errorText(s: MutableState<String>): String = s.value

/** Opens a recording's page. */
fun openRecording(nav: AppNav, rec: MtgRecording) {
    // The row is put into RecordingRowCache before the /videos/<id> route is opened.
    RecordingRowCache.put(rec)
    nav.open("/videos/${rec.id}")
}

/** Undoable delete of a recording from the list. */
fun deleteRecording(scope: CoroutineScope, recordings: MutableState<List<MtgRecording>>, rec: MtgRecording) {
    // The list as it was when delete was tapped; both the undo path and the failure path put this
    // whole snapshot back, not just the one row.
    val before = recordings.value
    // In order, the lambdas drop the row by id, restore the snapshot, call deleteVideo on the
    // server, and restore the snapshot with an error toast.
    MtgToast.deleteWithUndo(
        scope, "Recording deleted",
        { recordings.value = recordings.value.filterNot { it.id == rec.id } },
        { recordings.value = before },
        { MeetingsService.deleteVideo(rec.id) },
        { recordings.value = before; MtgToast.error("Failed to delete") },
    )
}

/** Copies a share link: [link] is a path under the share origin. */
fun copyLink(origin: MutableState<String>, link: String) =
    copyText("${origin.value.trimEnd('/')}/${link.trimStart('/')}", "Link copied")

/** Copies a recording's public watch link. */
class ShareRecordingAction(
    private val token: String,
    private val shareOrigin: MutableState<String?>,
) : () -> Unit {
    // While shareOrigin is still null, a fixed default origin is used; the token goes under
    // /watch/.
    override fun invoke() = copyText("${shareOrigin.value ?: "https://app.example"}/watch/$token", "Link copied")
}

/** Loads a video's share links into [shares]. */
suspend fun VideoShareLinksSheetLoad(videoId: String, shares: MutableState<List<JsonObject>>, loading: MutableState<Boolean>) {
    loading.value = true
    // Any failure yields null here, which leaves the list empty below.
    val raw = runCatching { Api.getJson("/api/videos/$videoId/share", fresh = true) }.getOrNull()
    // Accepts either a bare JSON array or an object holding the array under "shares"; elements
    // that are not objects are dropped.
    val arr = (raw as? JsonArray) ?: ((raw as? JsonObject)?.get("shares") as? JsonArray)
    shares.value = arr?.mapNotNull { it as? JsonObject }.orEmpty()
    // The loading flag is cleared after success and failure alike.
    loading.value = false
}

/**
 * The first element of each pair is the value kept in state and compared by the tab's filter; "7"
 * and "30" are parsed there as day counts.
 */
private val DATE_FILTERS = listOf("all" to "Any time", "7" to "Last 7 days", "30" to "Last 30 days")
private val AUTO_FILTERS = listOf("all" to "All", "auto" to "Auto-recorded", "manual" to "Recorded by me")

/** Search field plus source, date and auto filters, and the list / gallery switch. */
@Composable
fun RecordingsToolbar(
    search: String,
    onSearch: (String) -> Unit,
    source: String,
    onSource: (String) -> Unit,
    date: String,
    onDate: (String) -> Unit,
    auto: String,
    onAuto: (String) -> Unit,
    isGallery: Boolean,
    onToggleGallery: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { BrandField(value = search, onChange = onSearch, placeholder = "Search recordings") }
            Box(Modifier.tap { onToggleGallery(!isGallery) }) {
                IconView(if (isGallery) MeetingsIcons.uiMtList else MeetingsIcons.uiMtLayoutGrid, 18.dp, tint = Palette.secondary)
            }
        }
        MtgFlow(6.dp, 6.dp) {
            MtgChoicePill("All sources", source == "all") { onSource("all") }
            // Fixed source keys; when MtgSources has no label for one, the raw key is shown.
            for (s in listOf("google_meet", "zoom", "microsoft_teams", "iphone")) {
                MtgChoicePill(MtgSources.label(s) ?: s, source == s) { onSource(s) }
            }
        }
        MtgFlow(6.dp, 6.dp) {
            // A date pill selects exactly one range, and tapping it again does not clear it.
            for ((k, l) in DATE_FILTERS) MtgChoicePill(l, date == k) { onDate(k) }
            // drop(1) skips the "all" entry, so only two pills show; tapping the active one sets
            // "all" again, which makes each a toggle.
            for ((k, l) in AUTO_FILTERS.drop(1)) MtgChoicePill(l, auto == k) { onAuto(if (auto == k) "all" else k) }
        }
    }
}

/** One recording as a card: thumbnail, title, date and length, participants. */
@Composable
fun RecordingGalleryCard(
    recording: MtgRecording,
    onShare: (() -> Unit)?,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onUpdate: RecVideoUpdate? = null,
) {
    val categorising = remember { mutableStateOf(false) }
    // The sheet only appears when the caller gives an onUpdate; without one, the flag can't be set
    // either, since the category pill is hidden too.
    if (categorising.value && onUpdate != null) {
        StandardSheet(onDismiss = { categorising.value = false }) { RecordingCategorySheet(recording, onUpdate) { categorising.value = false } }
    }
    Column(
        Modifier.fillMaxWidth().clip(ContinuousShape(16.dp)).background(Palette.card).tap(onClick = onOpen)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        recording.thumbnailUrl?.let { url ->
            RemoteImage(url, Modifier.fillMaxWidth().height(160.dp).clip(ContinuousShape(12.dp)))
        }
        // An empty title shows a placeholder; blank speaker names are filtered out below.
        Text(recording.title.ifEmpty { "Untitled recording" }, maxLines = 2,
            style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        // listOfNotNull drops a date that doesn't parse, a missing length or an unknown source, so
        // the separators only sit between parts that exist.
        val meta = listOfNotNull(
            MtgDate.parse(recording.createdAt)?.let { MtgDate.format(it, "MMM d, h:mm a") },
            recording.durationMs?.let { MtgDate.clock(it) },
            MtgSources.label(recording.meetingSource),
        ).joinToString(" · ")
        Text(meta, style = Type.sans(12.sp, color = Palette.secondary))
        val people = recording.speakerNames.filter { it.isNotBlank() }
        if (people.isNotEmpty()) {
            // Up to four names, then a count of the rest: six names give "A, B, C, D +2".
            Text(people.take(4).joinToString(", ") + if (people.size > 4) " +${people.size - 4}" else "",
                maxLines = 1, style = Type.sans(12.sp, color = Palette.secondary))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onShare != null) MtgPill("Copy link", leading = { IconView(Icon.link, 12.dp) }, onClick = onShare)
            if (onUpdate != null) {
                // The pill shows the category and the recording type joined by a dot, or
                // "Categorise" when both are missing.
                MtgPill(listOfNotNull(recording.category, recording.recordingType?.name).joinToString(" · ").ifEmpty { "Categorise" },
                    onClick = { categorising.value = true })
            }
            MtgPill("Delete", leading = { IconView(Icon.trash, 12.dp) }, onClick = onDelete)
        }
    }
}

/**
 * Owns the recordings list, its loaded and error flags and the filter states; the filters only
 * narrow what is drawn, not what is fetched.
 */
@Composable
fun MeetingsRecordingsTab(store: MeetingsStore, bottom: Dp) {
    val nav = LocalNav.current
    // A card's delete commits in the app's scope once its Undo window is over: the toast outlives the tab.
    val scope = AppSession.scope
    val recordings = remember { mutableStateOf<List<MtgRecording>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    val source = remember { mutableStateOf("all") }
    val date = remember { mutableStateOf("all") }
    val auto = remember { mutableStateOf("all") }
    // The layout choice starts from the stored preference and defaults to the gallery.
    val gallery = remember { mutableStateOf(EverythingApp.prefs.getBoolean("meeting-recordings-gallery", true)) }
    val shareOrigin = remember { mutableStateOf<String?>(null) }

    // Cancellation is rethrown so a cancelled load marks nothing. Other failures set the error
    // text only before the first load has finished, so a failed refresh keeps the old list on
    // screen. Loaded turns true after a failure too.
    suspend fun load() {
        try {
            recordings.value = MeetingsService.recordings()
            store.recordings = recordings.value
            error.value = ""
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (!loaded.value) error.value = (e as? Api.Failure)?.message ?: "Failed to load recordings"
        }
        loaded.value = true
    }
    // Keyed on store.revision, so bumping it elsewhere refetches; the share origin stays null if
    // its call fails.
    LaunchedEffect(store.revision) {
        load()
        shareOrigin.value = runCatching { MeetingsService.videoShareOrigin() }.getOrNull()
    }

    val q = search.value.trim().lowercase()
    // Taken once per composition so every row is measured against the same moment.
    val now = Instant.now()
    // Search is trimmed, case-insensitive and matched against the title and speaker names joined
    // by spaces. The "manual" filter also covers recordings whose autoRecorded is null, not just
    // false.
    val shown = recordings.value.filter { r ->
        (q.isEmpty() || (listOf(r.title) + r.speakerNames).joinToString(" ").lowercase().contains(q)) &&
            (source.value == "all" || MtgSources.matches(r.meetingSource, source.value)) &&
            (date.value == "all" || MtgDate.parse(r.createdAt)?.let {
                // A recording whose createdAt doesn't parse is excluded whenever a date range is
                // set. Whole days are compared: one made 7 days and 3 hours ago gives toDays 7,
                // which is not below 7, so "Last 7 days" leaves it out.
                Duration.between(it, now).toDays() < date.value.toLong()
            } == true) &&
            when (auto.value) { "auto" -> r.autoRecorded == true; "manual" -> r.autoRecorded != true; else -> true }
    }

    PullRefresh({ load() }) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = bottom + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { MeetingRecordButton() }
            item { RecordingsToolbarItem(search, source, date, auto, gallery)(this, 0) }
            when {
                // Order matters: an error only replaces the list when there are no recordings, and
                // the loading line only shows before the first load ends.
                error.value.isNotEmpty() && recordings.value.isEmpty() ->
                    item { RecordingsErrorItem(error)(this, 0) }
                !loaded.value -> item { LoadingState() }
                shown.isEmpty() -> item {
                    // Tells a truly empty account apart from one where the filters hide
                    // everything.
                    EmptyNote(title = if (recordings.value.isEmpty()) "No recordings yet" else "No recordings match")
                }
                else -> items(shown.size, ItemKeyAt({ it.id }, shown), ItemContentTypeAt(ItemDefaultKey, shown)) {
                    // Each row gets the full recordings state and the app scope, which the delete
                    // with undo needs.
                    MeetingsRecordingItem(shown, nav, scope, shareOrigin, recordings)(this, it)
                }
            }
        }
    }
}

/** A centered spinner line while a list loads. */
@Composable
fun LoadingState() {
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        Text("Loading…", style = Type.sans(13.sp, color = Palette.secondary))
    }
}

/** Small uppercase section title. */
@Composable
fun SectionEyebrow(text: String) {
    Text(text, Modifier.padding(start = 4.dp), style = Type.sans(11.sp, FontWeight.SemiBold, Palette.tertiary))
}
