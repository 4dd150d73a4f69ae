package company.thetool.everything.features.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Call recordings (greetings, voicemail and hold audio): recording one on the phone, picking a
// file, and the upload both end in (POST /api/call-recordings, multipart).

/** The audio type of a picked file: the resolver's when it is audio, else by extension. */
internal fun audioMime(ext: String, resolved: String?): String = resolved?.takeIf { it.startsWith("audio/") } ?: when (ext) {
    "mp3" -> "audio/mpeg"
    "m4a", "mp4", "aac" -> "audio/mp4"
    "wav" -> "audio/wav"
    "ogg", "oga" -> "audio/ogg"
    "webm" -> "audio/webm"
    else -> "application/octet-stream"
}

/** Uploads one recording of [kind]; the first of its kind becomes the active one. True when it was stored. */
private suspend fun sendRecording(kind: RecordingKind, name: String, recordings: List<SJ>, bytes: ByteArray, fileName: String, mime: String): Boolean = try {
    val first = recordings.none { it["kind"].str == kind.kind }
    SettingsHTTP.upload(
        "/api/call-recordings",
        bytes,
        fileName,
        mime,
        fields = mapOf(
            "kind" to kind.kind,
            "name" to name.trim().ifEmpty { fileName.substringBeforeLast('.') },
            "active" to first.toString(),
        ),
    )
    SettingsToaster.success("${kind.label} uploaded")
    true
} catch (e: Exception) {
    SettingsToaster.error(e, "Upload failed")
    false
}

/** Uploads a picked file's bytes; [name] is cleared once it is stored. */
internal fun upload(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: RecordingKind,
    onChanged: () -> Unit,
    name: MutableState<String>,
    recordings: List<SJ>,
    bytes: ByteArray,
    fileName: String,
    mime: String,
) {
    scope.launch {
        busy.value = true
        if (sendRecording(kind, name.value, recordings, bytes, fileName, mime)) {
            name.value = ""
            onChanged()
        }
        busy.value = false
    }
}

/** Records on the phone: the first tap starts, the second stops and uploads; [state] holds the kind being recorded. */
internal fun runRecordingAction(
    recorder: CallsRecorder,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    pending: MutableState<String?>,
    kind: RecordingKind,
    onDone: () -> Unit,
    state: MutableState<String?>,
    items: List<SJ>,
) {
    if (state.value == kind.kind) {
        state.value = null
        val bytes = recorder.stop()
        if (bytes == null || bytes.isEmpty()) {
            SettingsToaster.error("Nothing was recorded")
            return
        }
        scope.launch {
            busy.value = kind.kind
            if (sendRecording(kind, pending.value.orEmpty(), items, bytes, "${kind.kind}.m4a", "audio/mp4")) {
                pending.value = null
                onDone()
            }
            busy.value = null
        }
    } else if (state.value == null) {
        if (recorder.start()) state.value = kind.kind else SettingsToaster.error("Couldn't start recording. Allow the microphone and try again.")
    }
}

/** Uploads the audio file picked for [kind] through uploadPickedRecording; a null [uri] (the picker was closed) does
 *  nothing. [busy] reads as that upload's flag and [pending] as its name. */
internal fun handleRecordingUri(
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<String?>,
    kind: RecordingKind,
    onDone: () -> Unit,
    pending: MutableState<String?>,
    items: List<SJ>,
    uri: Uri?,
) {
    if (uri == null) return
    val uploading = object : MutableState<Boolean> {
        override var value: Boolean
            get() = busy.value == kind.kind
            set(on) { busy.value = if (on) kind.kind else null }
        override fun component1() = value
        override fun component2(): (Boolean) -> Unit = { value = it }
    }
    val name = object : MutableState<String> {
        override var value: String
            get() = pending.value.orEmpty()
            set(text) { pending.value = text.ifEmpty { null } }
        override fun component1() = value
        override fun component2(): (String) -> Unit = { value = it }
    }
    scope.launch { uploadPickedRecording(context, uri, scope, uploading, kind, onDone, name, items) }
}
