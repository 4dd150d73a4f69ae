/*
 * Lists the pre-recorded call messages grouped by the two kinds in recordingKinds, with record,
 * upload, play, rename, activate and delete actions for each message. The recordings list and the
 * loading flag are shared: every action helper receives them and reloads the list, and onDone
 * reloads after a recording or upload finishes. busy names the kind whose save is in flight, and
 * recordingKind names the kind being recorded; together they disable the buttons that would clash.
 * The recorder and the player are remembered for the composition and released by their dispose
 * effects when the section leaves the screen.
 */
package company.thetool.everything.features.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The order of this list sets the order of the sections, and it must stay fixed because a launcher
 * is remembered per kind in a loop.
 */
private val recordingKinds = listOf(
    RecordingKind("voicemail", "Voicemail drop", "Left in one tap when a call reaches voicemail."),
    RecordingKind("screening", "Screening opener", "Played when a call screener answers."),
)

/** The Calls tab's pre-recorded messages, by kind: each recorded on the phone or uploaded from a file, played, renamed,
 *  made the active one of its kind, or deleted. */
@Composable
internal fun PreRecordedMessagesSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recordings = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf<String?>(null) }
    // This optional name is handed to the next record or upload, and the field stores null when it
    // is emptied.
    val pending = remember { mutableStateOf<String?>(null) }
    val recordingKind = remember { mutableStateOf<String?>(null) }
    val recorder = remember { CallsRecorder(context) }
    // Stops the recorder when the section leaves composition, even if a recording is still
    // running.
    DisposableEffect(recorder) { onDispose { recorder.stop() } }
    val renaming = remember { mutableStateOf<SJ?>(null) }
    val renameDraft = remember { mutableStateOf("") }
    val player = remember { CallsAudioPlayer() }
    DisposableEffect(player) { AudioPlayerDisposable(player) }
    // onDone reloads in the background, so callers can trigger it without suspending.
    val onDone: () -> Unit = { scope.launch { reloadRecordings(recordings, loading) } }
    LaunchedEffect(Unit) { reloadRecordings(recordings, loading) }

    SettingsField("Name", pending.value.orEmpty(), { pending.value = it.ifEmpty { null } }, "Name the next one (optional)")
    // rememberLauncherForActivityResult is called inside the loop, which works because the
    // constant two-item list keeps the call order the same on every recomposition.
    recordingKinds.forEach { kind ->
        val pick = rememberLauncherForActivityResult(
            ActivityResultContracts.GetContent(),
            RecordingUriHandler(scope, context, busy, kind, onDone, pending, recordings.value),
        )
        MSText(kind.label, size = 15.sp)
        SettingsNote(kind.detail, 12)
        // Only recordings whose kind matches this section appear here; a recording of any other
        // kind is not listed.
        recordings.value.filter { it["kind"].str == kind.kind }.forEach { r ->
            val id = r["id"].str
            // A missing name shows as "Untitled", and the buttons and the rename draft reuse that
            // label.
            val name = r["name"].text ?: "Untitled"
            MSInfoLine(name, if (r["active"].isTrue) "Active" else null)
            SettingsFlow {
                // Play appears only when the recording has a url, and its label becomes Stop while
                // the player reports this id as playing.
                r["url"].text?.let { url -> SettingsMiniButton((if (player.playingId == id) "Stop " else "Play ") + name) { player.toggle(id, url) } }
                // The active recording gets no Make-active button.
                if (!r["active"].isTrue) SettingsMiniButton("Make $name active") { scope.launch { activateRecording(id, recordings, loading) } }
                SettingsMiniButton("Rename $name") { renameDraft.value = name; renaming.value = r }
                SettingsMiniButton("Delete $name") { scope.launch { deleteRecording(id, recordings, loading) } }
            }
        }
        SettingsButtonRow {
            // While this kind is recording, the button reads "Stop and save"; while another kind
            // is recording, it is disabled.
            SettingsButton(
                if (recordingKind.value == kind.kind) "Stop and save" else "Record ${kind.label.lowercase()}",
                kind = SettingsButtonKind.Outline, busy = busy.value == kind.kind,
                disabled = recordingKind.value != null && recordingKind.value != kind.kind,
                onClick = RecordingActionHandler(recorder, busy, scope, pending, kind, onDone, recordingKind, recordings.value),
            )
            SettingsButton("Upload ${kind.label.lowercase()}", kind = SettingsButtonKind.Ghost, disabled = busy.value != null) {
                pick.launch("audio/*")
            }
        }
    }
    // The empty note waits until loading finishes, so it does not flash before the first load.
    if (!loading.value && recordings.value.isEmpty()) SettingsNote("No messages yet.", 13)

    // On confirm, the dialog closes first and the trimmed draft is used; a blank name closes it
    // without saving.
    SettingsAlert(
        open = renaming.value != null,
        title = "Rename message",
        field = "Name" to { renameDraft.value = it },
        value = renameDraft.value,
        confirmLabel = "Save",
        destructive = false,
        onDismiss = { renaming.value = null },
        onConfirm = {
            val r = renaming.value; renaming.value = null
            val name = renameDraft.value.trim()
            if (r != null && name.isNotEmpty()) scope.launch { renameRecording(r["id"].str, name, recordings, loading) }
        },
    )
}
