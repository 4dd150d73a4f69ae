/*
 * Shows one recorded meeting by id and holds the helpers its controls call. The screen loads the
 * video, then the actions model, then the transcript together with the talk-time stats. It renders
 * the player, a meta line, speaker pills, the timeline and one of four tabs. The helpers change
 * local state first and then send the request in a coroutine. Toggling an action item and changing
 * a recording roll back to the earlier value when the request fails. Note edits are shown at once
 * and saved together after an 800 ms pause.
 */
package company.thetool.everything.features.meetings

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import company.thetool.everything.api.Api
import company.thetool.everything.features.media.MediaEngine
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuScope
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.collectAsStateValue
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// One recorded meeting (`/videos/<id>`): the player, the speaker timeline, and the Summary,
// Notes, Transcript and Action items tabs.

/** One edit of the meeting notes: the section [key] and its new text. */
data class MtgNotesEdit(val key: String, val text: String)

/** Replaces a recording in whatever list shows it. */
typealias RecVideoUpdate = (MtgRecording) -> Unit

/** Optimistic change to a recording: shows [change] at once, sends [body] to [path], and puts the
 *  recording back with [error] shown when the request fails. */
fun recordingCellsSend(
    update: RecVideoUpdate,
    rec: MtgRecording,
    scope: CoroutineScope,
    path: String,
    body: Map<String, Any?>,
    error: String,
    change: (MtgRecording) -> MtgRecording,
) {
    // change receives the untouched rec, and rec itself is kept so the failure path can restore it
    // in both the list and RecordingRowCache.
    val next = change(rec)
    update(next)
    RecordingRowCache.put(next)
    // The list and the cache already show next before the request starts; only a failed patch puts
    // rec back and shows the error text.
    scope.launch {
        runCatching { Api.patchJson(path, body) }.onFailure {
            update(rec); RecordingRowCache.put(rec); MtgToast.error(error)
        }
    }
}

/** Seeks the player to [seconds]; starts this video there when another one is loaded. */
fun seek(id: String, video: MutableState<MtgVideo?>, seconds: Double) {
    // When this id already owns the shared player, only the playhead moves; otherwise playback
    // restarts at seconds, which needs both a loaded video and its fileUrl, or the call does
    // nothing.
    if (MediaEngine.isCurrent(id)) { MediaEngine.seek(seconds); return }
    val v = video.value ?: return
    val url = v.fileUrl ?: return
    // The title falls back to "Recording", and href points at this screen's own path.
    MediaEngine.play(url, MediaEngine.Source(id, v.title ?: "Recording", href = "/videos/$id"), from = seconds)
}

/** Ticks action item [i] done or not, saved with the transcript. */
fun toggleAction(scope: CoroutineScope, transcript: MutableState<MtgTranscript?>, id: String, i: Int) {
    // Nothing changes when no transcript is loaded or i is outside the action-item list.
    val t = transcript.value ?: return
    val items = t.actionItems.orEmpty().toMutableList()
    if (i !in items.indices) return
    // completed null and false both become true; only true becomes false.
    items[i] = items[i].copy(completed = items[i].completed != true)
    // The new list shows at once, and t stays as the snapshot restored if the patch fails.
    transcript.value = t.copy(actionItems = items)
    scope.launch {
        // The whole action-item list is sent, each item mapped to the server's snake_case fields,
        // not just the toggled one.
        runCatching { MeetingsService.patchTranscript(id, mapOf("action_items" to items.map { it.toMap() })) }
            .onFailure { transcript.value = t; MtgToast.error("Couldn't update the action item") }
    }
}

/**
 * Field names for the patch body; taskId and planTaskId are sent as task_id and plan_task_id.
 */
private fun MtgActionItem.toMap(): Map<String, Any?> = mapOf(
    "assignee" to assignee, "item" to item, "due" to due, "uncertain" to uncertain, "completed" to completed,
    "at" to at, "evidence" to evidence, "task_id" to taskId, "plan_task_id" to planTaskId,
)

/**
 * Nested bullets are mapped recursively through children; a null children list is sent as null.
 */
private fun MtgNoteBullet.toMap(): Map<String, Any?> =
    mapOf("text" to text, "at" to at, "kind" to kind, "children" to children?.map { it.toMap() })

/** Shows edited note sections at once and saves them after a short pause; edits made meanwhile
 *  ride along in the same save. */
fun saveSections(
    scope: CoroutineScope,
    transcript: MutableState<MtgTranscript?>,
    id: String,
    pendingEdits: MutableList<MtgNotesEdit>,
    propagateJob: MutableState<Job?>,
    propagating: MutableState<Boolean>,
    sections: List<MtgNoteSection>,
    edit: MtgNotesEdit,
) {
    // The edited sections show before any save; when no transcript is loaded the value stays null.
    transcript.value = transcript.value?.copy(sections = sections)
    // pendingEdits collects every edit since the last successful save and is cleared only on
    // success, so edits from a failed save remain listed.
    pendingEdits += edit
    // Cancelling the previous job restarts the 800 ms wait, so edits at 0 ms and 500 ms give one
    // save at about 1300 ms carrying the sections of the latest call.
    propagateJob.value?.cancel()
    propagateJob.value = scope.launch {
        delay(800)
        propagating.value = true
        val body = mapOf(
            "sections" to sections.map { s -> mapOf("heading" to s.heading, "bullets" to s.bullets.map { it.toMap() }) },
        )
        // Only the sections are patched. A cancellation caught here shows no toast, and
        // propagating is still reset below.
        runCatching { MeetingsService.patchTranscript(id, body) }
            .onSuccess { pendingEdits.clear() }
            .onFailure { if (it !is CancellationException) MtgToast.error("Couldn't save the notes") }
        // propagating returns to false after success, failure or a caught cancellation; it only
        // became true once the pause ended.
        propagating.value = false
    }
}

/** Commits the draft of the section being edited ([editingKey] is its index): one bullet a line. */
fun summaryDocCommit(
    onSectionsChange: (List<MtgNoteSection>, MtgNotesEdit) -> Unit,
    docSections: List<MtgNoteSection>,
    editingKey: MutableState<String>,
    draft: MutableState<String>,
) {
    // editingKey holds the section index as text; an empty, non-numeric or out-of-range key skips
    // the commit but still clears the editor below.
    val i = editingKey.value.toIntOrNull()
    if (i != null && i in docSections.indices) {
        // Each non-blank line becomes a bullet after leading markers and spaces are stripped, so "
        // - Ship it " and "-* Ship it" both become "Ship it".
        val bullets = draft.value.lines().map { it.trim().trimStart('-', '•', '*').trim() }.filter { it.isNotEmpty() }
        val next = docSections.toMutableList()
        val old = next[i].bullets
        // A line matching an existing bullet's trimmed text reuses that bullet, keeping its time,
        // kind and children; other lines become plain new bullets. Two identical lines both reuse
        // the first match.
        next[i] = next[i].copy(bullets = bullets.map { line -> old.firstOrNull { it.text.trim() == line } ?: MtgNoteBullet(text = line) })
        // The edit record carries the raw draft text, not the parsed bullets.
        onSectionsChange(next, MtgNotesEdit(editingKey.value, draft.value))
    }
    // Both fields are cleared whether or not anything was committed, which ends editing for every
    // section.
    editingKey.value = ""
    draft.value = ""
}

/** [summaryDocCommit] for one section [key]. */
@Suppress("UNCHECKED_CAST")
fun summarySectionCommit(
    key: String,
    section: MtgNoteSection,
    editingKeyState: MutableState<*>,
    onSectionsChange: Function2<*, *, *>,
    docSections: List<*>,
    draftState: MutableState<*>,
): Any? {
    // The arguments arrive with erased types and are cast back here; nothing is committed unless
    // this section is the one being edited, and Unit is returned either way.
    val editing = editingKeyState as MutableState<String>
    if (editing.value != key) return Unit
    // The commit is handed to SummaryDocCommitAction with the casted values and invoked at once.
    SummaryDocCommitAction(
        onSectionsChange as (List<MtgNoteSection>, MtgNotesEdit) -> Unit,
        docSections as List<MtgNoteSection>, editing, draftState as MutableState<String>,
    )()
    return Unit
}

/** The menu on a person chip: open the record, write, or visit their profiles. */
fun mtgRecordMenu(text: String, record: MtgRecord, uriHandler: UriHandler, store: MeetingsStore, nav: AppNav, menu: MenuScope) {
    // "Open" is always listed; Email, Call and LinkedIn only appear when the record has that
    // field.
    menu.item("Open $text") { nav.open("/people/${record.id}") }
    // Email and phone are wrapped as mailto: and tel: URIs and handed to the UriHandler.
    record.email?.let { e -> menu.item("Email", Icon.mail) { uriHandler.openUri("mailto:$e") } }
    record.phone?.let { p -> menu.item("Call", Icon.phone) { uriHandler.openUri("tel:$p") } }
    record.linkedinUrl?.let { u -> menu.item("LinkedIn", Icon.link) { uriHandler.openUri(u) } }
}

/** Speakers' faces side by side (initials when no photo). */
@Composable
fun MtgSpeakerStack(names: List<String>, avatars: Map<String, String>, size: androidx.compose.ui.unit.Dp) {
    // Negative spacing overlaps each face 6 dp onto the one before it.
    Row(horizontalArrangement = Arrangement.spacedBy((-6).dp)) {
        // At most three names are drawn, and avatars are looked up by the name after
        // MtgSpeakerColors.norm, so the map's keys must be normalized the same way.
        for (n in names.take(3)) company.thetool.everything.ui.kit.Avatar(n, avatars[MtgSpeakerColors.norm(n)], size)
    }
}

/**
 * State remembered with id resets when the id changes, while the tab, the editor, pending edits
 * and the save job are remembered without a key and carry over.
 */
@Composable
fun MeetingRecordingScreen(id: String) {
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current
    val video = remember(id) { mutableStateOf<MtgVideo?>(null) }
    val transcript = remember(id) { mutableStateOf<MtgTranscript?>(null) }
    val stats = remember(id) { mutableStateOf<List<MtgTimelineStat>>(emptyList()) }
    val failed = remember(id) { mutableStateOf<String?>(null) }
    val statsLoading = remember(id) { mutableStateOf(true) }
    val tab = remember { mutableStateOf(RecTab.Summary) }
    val editingKey = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    val pendingEdits = remember { mutableListOf<MtgNotesEdit>() }
    val propagateJob = remember { mutableStateOf<Job?>(null) }
    val propagating = remember { mutableStateOf(false) }
    // The actions model is created once with this screen's scope; its load(id) runs in the load
    // effect below.
    val actions = remember { VideoActionsModel(scope) }
    val play = MediaEngine.state.collectAsStateValue()
    // cached is read on every recomposition and supplies the title, speakers and avatars before
    // the video arrives.
    val cached = RecordingRowCache.get(id)
    // Avatars are seeded once per id from the cached row; later cache changes do not reach this
    // state.
    val avatars = remember(id) { mutableStateOf(cached?.participantAvatars.orEmpty()) }

    // The steps run in order: video, actions, then transcript with stats. A failed video load
    // records a message and carries on. A transcript failure is swallowed and leaves the
    // transcript null. statsLoading turns false in every case, so the timeline leaves its
    // skeleton.
    LaunchedEffect(id) {
        try {
            video.value = MeetingsService.video(id)
        } catch (e: Exception) {
            // An Api.Failure message is shown as it is; any other exception gets the generic
            // deleted-or-no-access text.
            failed.value = (e as? Api.Failure)?.message ?: "This recording was deleted or you don't have access to it."
        }
        actions.load(id)
        // Transcript and stats are set together or not at all, so a failure keeps both at their
        // empty defaults.
        runCatching { loadTranscriptWithStats(id) }.getOrNull()?.let { (t, s) -> transcript.value = t; stats.value = s }
        statsLoading.value = false
    }
    // The title prefers the loaded video, then the cached list row, then a fixed fallback.
    val title = video.value?.title ?: cached?.title ?: "Recording"
    // The page action navigates to the web view of this recording's path.
    Page(title = title, actions = actions.pageBarActions { nav.navigate("media/web?path=/videos/$id") }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = pad.calculateTopPadding() + 8.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The error card can show above the tabs; after a failed load the video stays null, so
            // the player, meta, speakers and timeline are left out.
            failed.value?.let { msg -> item { MtgErrorCard(msg) } }
            video.value?.let { v ->
                item { PlayerBox(id, v, play.current?.id == id && play.playing) { VideoSeekHandler(id, video)(play.time.takeIf { play.current?.id == id } ?: 0.0) } }
                item {
                    // The meta line joins whichever of date, duration and source label exist with
                    // " · ", so missing parts leave no gap.
                    val meta = listOfNotNull(
                        MtgDate.parse(v.createdAt)?.let { MtgDate.format(it, "EEE d MMM yyyy, h:mm a") },
                        v.durationMs?.let { MtgDate.clock(it) },
                        MtgSources.label(v.meetingSource),
                    ).joinToString(" · ")
                    Text(meta, style = Type.sans(12.sp, color = Palette.secondary))
                }
                // The list row's speakers, else (a row without any, or none cached) the video's participants.
                val speakers = cached?.speakerNames?.takeIf { it.isNotEmpty() } ?: v.participants.orEmpty()
                // Speaker pills are drawn only when that list is not empty.
                if (speakers.isNotEmpty()) item { MtgFlow { SpeakerPillsContent(speakers, avatars)() } }
                item {
                    // The skeleton stays until the load effect ends; afterwards the timeline gets
                    // the stats, which are empty when the load failed, and the transcript
                    // paragraphs.
                    if (statsLoading.value) MtgTalkTimelineSkeleton(v.durationMs, speakers, cached?.participantAvatars.orEmpty())
                    else MtgTalkTimeline(
                        id, stats.value, transcript.value?.transcriptParagraphs.orEmpty(), v.durationMs,
                        cached?.participantAvatars.orEmpty(), VideoSeekHandler(id, video),
                    )
                }
            }
            item {
                // The chosen tab picks the branch below, but the selector stays visible with no
                // transcript.
                MtgSegmented(RecTab.entries.map { it to it.label }, tab.value, { tab.value = it })
            }
            val t = transcript.value
            // The first matching branch wins, so with no transcript the Transcribe prompt shows
            // whatever tab is selected.
            when {
                t == null -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("No transcript yet.", style = Type.sans(13.sp, color = Palette.secondary))
                        MtgPill("Transcribe", onClick = {
                            scope.launch {
                                // Only starts transcription; nothing here sets the transcript, so
                                // it appears only when the load effect runs again.
                                runCatching { MeetingsService.transcribe(id) }
                                    .onSuccess { MtgToast.show("Transcribing now") }
                                    .onFailure { MtgToast.error("Couldn't start the transcript") }
                            }
                        })
                    }
                }
                tab.value == RecTab.Summary -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Headline and summary each show only when present.
                        t.headline?.let { Text(it, style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink)) }
                        t.summary?.let { Text(it, style = Type.sans(14.sp, color = Palette.ink)) }
                        // A list with no entries is skipped together with its label.
                        t.nextSteps?.takeIf { it.isNotEmpty() }?.let { steps ->
                            MtgFieldLabel("Next steps")
                            steps.forEach { Text("• $it", style = Type.sans(13.sp, color = Palette.ink)) }
                        }
                        t.keyDecisions?.takeIf { it.isNotEmpty() }?.let { ds ->
                            MtgFieldLabel("Decisions")
                            ds.forEach { Text("• ${it.decision}", style = Type.sans(13.sp, color = Palette.ink)) }
                        }
                    }
                }
                // Each section's key is its index as text, the form summaryDocCommit parses back
                // with toIntOrNull.
                tab.value == RecTab.Notes -> {
                    val sections = t.sections.orEmpty()
                    if (sections.isEmpty()) item { Text("No notes.", style = Type.sans(13.sp, color = Palette.secondary)) }
                    itemsIndexed(sections) { i, s ->
                        val key = i.toString()
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(s.heading, Modifier.weight(1f), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
                                // editingKey holds a single key, so only one section is in edit
                                // mode at a time.
                                if (editingKey.value == key) {
                                    // Done passes SaveSectionsHandler as the sections callback,
                                    // together with the current sections and the draft.
                                    MtgPill("Done", onClick = {
                                        SummarySectionCommitAction(key, s, editingKey,
                                            SaveSectionsHandler(scope, transcript, id, pendingEdits, propagateJob, propagating),
                                            sections, draft)()
                                    })
                                } else {
                                    // Edit loads the bullets one per line, the format the commit
                                    // parses back; starting another section overwrites any unsaved
                                    // draft.
                                    MtgPill("Edit", onClick = {
                                        editingKey.value = key; draft.value = s.bullets.joinToString("\n") { it.text }
                                    })
                                }
                            }
                            if (editingKey.value == key) {
                                company.thetool.everything.ui.kit.BrandField(
                                    value = draft.value, onChange = { draft.value = it }, placeholder = "One point a line",
                                    singleLine = false, minLines = 3,
                                )
                            } else {
                                // A bullet with a time seeks the player there when tapped; bullets
                                // without one do nothing.
                                s.bullets.forEach { b ->
                                    Text("• ${b.text}", Modifier.tap(pressScale = 1f) { b.at?.let(VideoSeekHandler(id, video)) },
                                        style = Type.sans(13.sp, color = Palette.ink))
                                }
                            }
                        }
                    }
                }
                tab.value == RecTab.Transcript -> {
                    val paragraphs = t.transcriptParagraphs.orEmpty()
                    if (paragraphs.isEmpty()) item { Text("No transcript.", style = Type.sans(13.sp, color = Palette.secondary)) }
                    // Tapping a paragraph seeks to its start when it has one.
                    itemsIndexed(paragraphs) { _, p ->
                        Column(Modifier.fillMaxWidth().tap(pressScale = 1f) { p.start?.let(VideoSeekHandler(id, video)) }) {
                            // The header joins the speaker label and the mm:ss start, whichever is
                            // present.
                            Text(listOfNotNull(p.speakerLabel, p.start?.let { MtgDate.mmss(it) }).joinToString(" · "),
                                style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary))
                            Text(p.text, style = Type.sans(14.sp, color = Palette.ink))
                        }
                    }
                }
                else -> {
                    // The remaining tab, Action items.
                    val items = t.actionItems.orEmpty()
                    if (items.isEmpty()) item { Text("No action items.", style = Type.sans(13.sp, color = Palette.secondary)) }
                    itemsIndexed(items) { i, a ->
                        Row(
                            Modifier.fillMaxWidth().tap { TranscriptToggleHandler(scope, transcript, id)(i) },
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // completed null counts as not done, the same rule toggleAction uses.
                            IconView(if (a.completed == true) Icon.check else Icon.clock, 14.dp,
                                tint = if (a.completed == true) Palette.accent else Palette.tertiary)
                            Column(Modifier.weight(1f)) {
                                Text(a.item, style = Type.sans(14.sp, color = Palette.ink))
                                // The second line appears only when assignee or due is set.
                                listOfNotNull(a.assignee, a.due).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                                    Text(it, style = Type.sans(11.sp, color = Palette.secondary))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The clip and preview GIF sheets start from the playhead while this video is the one playing.
    actions.playhead = { play.time.takeIf { play.current?.id == id } }
    // The action sheet reads the playhead set just above.
    VideoActionSheet(actions)
    // Confirming closes the sheet first and navigates back only when delete() reports success.
    if (actions.confirmDelete) {
        ConfirmSheet("Delete this recording?", "The video and its transcript are removed.", "Delete",
            { actions.confirmDelete = false }) {
            actions.confirmDelete = false
            scope.launch { if (actions.delete()) nav.back() }
        }
    }
}

/** The video surface with a play / pause control; the shared player draws into it. */
@Composable
private fun PlayerBox(id: String, v: MtgVideo, playing: Boolean, onPlay: () -> Unit) {
    // A black 16:9 box, so the layout keeps its height before any video surface exists.
    Box(
        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(ContinuousShape(14.dp)).background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The surface exists only while the shared engine is on this id; otherwise only the black
        // box and the button show.
        if (MediaEngine.isCurrent(id)) {
            // The factory attaches each newly created SurfaceView to the shared player.
            AndroidView(
                factory = { ctx -> SurfaceView(ctx).also { MediaEngine.player.setVideoSurfaceView(it) } },
                modifier = Modifier.fillMaxSize(),
            )
            // On leaving composition the player's video surface is cleared, so it no longer holds
            // this view.
            DisposableEffect(Unit) { onDispose { MediaEngine.player.clearVideoSurface() } }
        }
        // When this id is current the button toggles play and pause; otherwise it calls onPlay.
        Box(
            Modifier.size(52.dp).clip(ContinuousShape(26.dp)).background(Color.Black.copy(alpha = 0.45f))
                .tap { if (MediaEngine.isCurrent(id)) MediaEngine.toggle() else onPlay() },
            contentAlignment = Alignment.Center,
        ) { IconView(if (playing) Icon.pause else Icon.play, 20.dp, tint = Color.White) }
    }
}
