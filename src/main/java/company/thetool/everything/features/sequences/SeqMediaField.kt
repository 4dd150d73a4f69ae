/*
 * Renders the media editor of a sequence message step and moves the chosen media into the step's
 * config. The composable reads media_url, media_filename and send_as_link from the store's current
 * copy of the step and shows one of four views: the attached file, an upload shimmer, the voice
 * recorder, or the video picker. Recording runs startVoice and then stopVoice, which hands the
 * finished file to uploadVoice; a picked video is copied to cache and passed to uploadVideo. The
 * helpers report back only through setter lambdas over the composable's remembered state, and each
 * successful upload writes media_url, which switches the view to the attached row.
 */
package company.thetool.everything.features.sequences

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.features.automation.AreaFormat
import company.thetool.everything.features.automation.J
import company.thetool.everything.features.automation.ShimmerLabel
import company.thetool.everything.features.automation.jb
import company.thetool.everything.features.automation.js
import company.thetool.everything.features.automation.openUrl
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SlashLibrary
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import java.io.File
import java.time.Instant
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The media field inside a message step: attach a video, or record a voice note.
//
// Voice notes always go up as a file. Video has a choice: attach the file, or
// send a shareable link, for files too big to attach.

@Composable
fun SeqMediaField(store: SeqBuilderStore, step: SeqStep) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Config is read from the store's latest copy of the step, so edits made by the setConfig
    // calls below show up on the next recomposition; the passed step is only a fallback when the
    // store has no such id.
    val current = store.step(step.id) ?: step
    // The kind of field is decided by the step type's suffix, and the channel by its prefix, from
    // the passed step rather than the store copy.
    val voice = step.stepType.endsWith("voice_note")
    val mediaUrl = current.cfg("media_url").text
    val asLink = current.cfg("send_as_link").bool
    // LinkedIn allows a far higher attachment cap than WhatsApp's 16 MB.
    val linkedin = step.stepType.startsWith("linkedin")
    // Sizes are in binary megabytes: 200 * 1024 * 1024 is 209,715,200 bytes and 16 * 1024 * 1024
    // is 16,777,216 bytes, which the hint and the error divide by 1048576 to show as 200 and 16.
    val limit = if (linkedin) 200 * 1024 * 1024L else 16 * 1024 * 1024L
    val channelName = if (linkedin) "LinkedIn" else "WhatsApp"

    // The State holder itself is kept, not just the delegate, so the disposer can read whichever
    // recorder is current at the moment the screen leaves.
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    var recorder by recorderState
    var recordingFile by remember { mutableStateOf<File?>(null) }
    var recordingSince by remember { mutableStateOf<Long?>(null) }
    var uploading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var now by remember { mutableLongStateOf(0L) }

    // Keyed on recordingSince, so the ticker restarts when a recording begins and is cancelled
    // when it is cleared; each tick updates now every half second to redraw the elapsed time.
    LaunchedEffect(recordingSince) {
        while (recordingSince != null) {
            delay(500)
            now = System.currentTimeMillis()
        }
    }
    // Leaving the screen mid-recording stops and frees the recorder, even when stop() throws
    // because little or no audio was captured.
    DisposableEffect(Unit) { SeqMediaRecorderDisposer(this, recorderState) }

    // GetContent yields null when the user backs out of the picker, and nothing happens then.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            // The copy runs on the IO dispatcher; its result supplies the cached file and the
            // extension that uploadVideo uses to choose the MIME type.
            val copied = withContext(Dispatchers.IO) { SeqUpload.copyToCache(context, uri) }
            if (copied == null) {
                error = "Couldn't read that video."
                return@launch
            }
            uploadVideo(scope, asLink, store, step, limit, channelName, { error = it },
                { uploading = it }, copied.first, copied.second)
        }
    }

    val caption = if (voice) "Voice note" else "Video"
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SeqCaption(caption)

        // The attached row is hidden while recording or uploading, so the shimmer or the recorder
        // takes its place even when an older media_url is still set.
        if (mediaUrl != null && recordingSince == null && !uploading) {
            val rowModifier = Modifier.fillMaxWidth()
                .background(Palette.card, ContinuousShape(14.dp))
                .padding(12.dp)
            Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Tapping the name opens the stored URL, which is either the uploaded file or, for
                // link mode, the watch page.
                Row(
                    Modifier.weight(1f).tap { openUrl(context, mediaUrl) },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val icon = when {
                        voice -> Icon.play
                        asLink -> Icon.link
                        else -> Icon.video
                    }
                    IconView(icon, 15.dp)
                    val filename = current.cfg("media_filename").text ?: if (voice) "Voice note" else "Video"
                    Text(filename, maxLines = 1, style = Type.sans(14.sp, color = Palette.ink))
                }
                Text(
                    "Remove",
                    Modifier.tap {
                        Haptic.light()
                        // Removing clears both the URL and the filename; for video it also resets
                        // the transport to Attachment, so the picker comes back in its default
                        // mode.
                        store.setConfig(step.id, "media_url", null)
                        store.setConfig(step.id, "media_filename", null)
                        if (!voice) store.setConfig(step.id, "send_as_link", jb(false))
                    },
                    style = Type.sans(13.sp, FontWeight.Medium, Palette.danger),
                )
            }
        } else if (uploading) {
            ShimmerLabel("Uploading...")
        } else if (voice) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(46.dp)
                        .background(if (recordingSince == null) Palette.ink else Palette.danger, CircleShape)
                        .tap {
                            Haptic.medium()
                            // One button toggles: with no start time it starts a recording,
                            // otherwise it stops the current one and uploads it.
                            if (recordingSince == null) startVoice(context, { error = it },
                                { recorder = it }, { recordingFile = it }, { recordingSince = it })
                            else stopVoice(recorder, { recorder = it }, { recordingSince = it }, recordingFile,
                                scope, store, step, { uploading = it }, { error = it })
                        },
                    Alignment.Center,
                ) {
                    if (recordingSince == null) IconView(Icon.mic, 18.dp, tint = Palette.onInk)
                    else Box(Modifier.size(14.dp).background(Color.White, ContinuousShape(3.dp)))
                }
                val since = recordingSince
                if (since != null) {
                    // max keeps the elapsed time from going negative when now still holds 0 or a
                    // time from an earlier recording; for example since 1,000,000 and now
                    // 1,065,400 give 65 seconds, shown as 1:05.
                    val seconds = ((max(now, since) - since) / 1000).toInt()
                    val minutes = seconds / 60
                    val secs = String.format("%02d", seconds % 60)
                    Text("Recording $minutes:$secs", style = Type.sans(14.sp, FontWeight.Medium, Palette.danger))
                } else {
                    Text("Tap to record. The same note goes to everyone in the sequence.",
                        style = Type.sans(12.5.sp, color = Palette.secondary))
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The transport choice. Files attach directly; beyond the cap,
                // the video is hosted as a recording and the step sends that link.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each segment writes send_as_link to the store, and the new value comes back
                    // through asLink on recomposition to highlight the segment and change the
                    // hint.
                    listOf(false to "Attachment", true to "Shareable link").forEach { (value, label) ->
                        val sel = asLink == value
                        Box(
                            Modifier
                                .height(30.dp)
                                .background(if (sel) Palette.tabActive else Color.Transparent, capsule)
                                .tap {
                                    Haptic.selection()
                                    store.setConfig(step.id, "send_as_link", jb(value))
                                }
                                .padding(horizontal = 12.dp),
                            Alignment.Center,
                        ) { Text(label, style = Type.sans(13.sp, if (sel) FontWeight.SemiBold else FontWeight.Medium,
                            if (sel) Palette.ink else Palette.secondary)) }
                    }
                }
                // In attachment mode the hint shows the channel cap in MB, 200 for LinkedIn and 16
                // otherwise.
                val hint = if (asLink) {
                    "Hosted as a recording; the step sends its watch link. No size limit."
                } else {
                    "Sent as a video file. $channelName allows up to ${limit / 1048576} MB."
                }
                Text(hint, style = Type.sans(12.sp, color = Palette.secondary))
                // Picking is filtered to video MIME types; the result goes through the launcher
                // above, not through this row.
                Row(
                    Modifier
                        .height(36.dp)
                        .background(Palette.oat, capsule)
                        .tap { pickVideo.launch("video/*") }
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconView(Icon.upload, 14.dp)
                    Text("Choose video", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                }
            }
        }

        error?.let { Text(it, style = Type.sans(12.sp, color = Palette.danger)) }
    }
}

/**
 * Clears any old error, then asks for the microphone through MainActivity; with any other context
 * it returns without recording or showing an error.
 */
private fun startVoice(context: Context, setError: (String?) -> Unit,
                       setRecorder: (MediaRecorder?) -> Unit, setFile: (File?) -> Unit,
                       setSince: (Long?) -> Unit) {
    setError(null)
    val activity = context as? MainActivity
    if (activity == null) return
    activity.requestMicrophone { granted ->
        if (!granted) {
            setError("Microphone access is off. Turn it on in Settings to record.")
            return@requestMicrophone
        }
        // Each note gets a new cache file named by the current time, so a new recording does not
        // overwrite an earlier file.
        val file = File(context.cacheDir, "voice-note-${System.currentTimeMillis()}.m4a")
        var rec: MediaRecorder? = null
        try {
            // From API 31 the recorder is built with the context; older versions use the
            // deprecated no-argument constructor.
            rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output file, prepare and start; calling them out of order throws.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioSamplingRate(44100)
            rec.setAudioChannels(1)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
            // State is set only after start succeeds, and setting the start time is what flips the
            // UI into recording mode and starts the ticker.
            setRecorder(rec); setFile(file); setSince(System.currentTimeMillis())
        } catch (e: Exception) {
            // A recorder that failed partway is released here so the microphone is not left held.
            rec?.release()
            setError("Couldn't start recording.")
        }
    }
}

private fun stopVoice(recorder: MediaRecorder?, setRecorder: (MediaRecorder?) -> Unit,
                      setSince: (Long?) -> Unit, file: File?,
                      scope: CoroutineScope, store: SeqBuilderStore, step: SeqStep,
                      setUploading: (Boolean) -> Unit, setError: (String?) -> Unit) {
    recorder ?: return
    // stop() throws when little or no audio was captured; the recorder is released either way.
    val stopped = runCatching { recorder.stop() }.isSuccess
    recorder.release()
    // Recorder and start time are cleared before checking the result, so the UI leaves recording
    // mode even when saving failed.
    setRecorder(null)
    setSince(null)
    if (!stopped) {
        setError("Couldn't save that recording.")
        return
    }
    // The file is uploaded only when a recording file was kept in state.
    val f = file ?: return
    uploadVoice(scope, store, step, setUploading, setError, f)
}

private fun uploadVoice(scope: CoroutineScope, store: SeqBuilderStore, step: SeqStep,
                        setUploading: (Boolean) -> Unit, setError: (String?) -> Unit, file: File): Job =
    scope.launch {
        // Setting uploading hides the controls and shows the shimmer until the block ends.
        setUploading(true)
        try {
            val data = SeqUpload.multipart("/api/sequences/upload-media", file, file.name, "audio/mp4",
                mapOf("kind" to "voice-note"))
            // A reply without a url is turned into an Api.Failure so it reaches the same catch as
            // network errors.
            val url = data["url"].text ?: throw Api.Failure(0, "Upload failed")
            store.setConfig(step.id, "media_url", js(url))
            store.setConfig(step.id, "media_filename", js(file.name))
            Haptic.success()
        } catch (e: Exception) {
            // seqMessage builds the shown text from the exception, with "Upload failed" as its
            // fallback.
            setError(seqMessage(e, "Upload failed"))
        }
        setUploading(false)
    }

private fun uploadVideo(scope: CoroutineScope, asLink: Boolean, store: SeqBuilderStore,
                        step: SeqStep, limit: Long, channelName: String,
                        setError: (String?) -> Unit, setUploading: (Boolean) -> Unit,
                        file: File, ext: String): Job =
    scope.launch {
        // Any earlier error is cleared before the new attempt starts.
        setError(null); setUploading(true)
        try {
            // Only a .mov extension maps to QuickTime; every other extension is sent as video/mp4.
            val mime = if (ext == "mov") "video/quicktime" else "video/mp4"
            if (asLink) {
                // Host it as a recording and send its watch link.
                val initData = Api.postJson("/api/videos/upload-init",
                    mapOf("contentType" to mime))
                // Link mode takes three calls in order: upload-init returns where to put the file
                // and its ids, the file is PUT to that URL, and upload-finalize registers it; a
                // missing field from init stops the upload before the PUT.
                val init = J(initData)
                val uploadUrl = init["uploadUrl"].text
                val videoId = init["videoId"].text
                val storedPath = init["storedPath"].text
                if (uploadUrl == null || videoId == null || storedPath == null)
                    throw Api.Failure(0, "Upload failed")
                SeqUpload.put(uploadUrl, file, mime)
                // The title is built from the current time and is used as the filename unless the
                // server returns its own title.
                val title = "Recording ${AreaFormat.monthDayTime(Instant.now())}"
                val fields = mutableMapOf<String, Any>(
                    "videoId" to videoId,
                    "storedPath" to storedPath,
                    "mimeType" to mime,
                    "title" to title,
                    "fileSize" to file.length(),
                )
                // The duration is sent only when the file's metadata yields one.
                runCatching { MediaMetadataRetriever().use {
                    it.setDataSource(file.absolutePath)
                    it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                } }.getOrNull()?.let { fields["durationMs"] = it }
                val finData = Api.postJson("/api/videos/upload-finalize", fields)
                val video = J(finData)["video"]
                // The watch link uses the share token when present and falls back to the video id.
                val shareToken = video["share_token"].text ?: video["id"].text
                    ?: throw Api.Failure(0, "Upload succeeded but no share link came back")
                store.setConfig(step.id, "media_url",
                    js("${SlashLibrary.videoShareOrigin()}/watch/$shareToken"))
                store.setConfig(step.id, "media_filename", js(video["title"].text ?: title))
                store.setConfig(step.id, "send_as_link", jb(true))
            } else {
                // The size check runs before any network call; a 52,428,800-byte file against the
                // 16 MB cap reports "50 MB"; integer division rounds down, so a 16.9 MB file shows
                // as 16 MB.
                if (file.length() > limit) {
                    throw Api.Failure(0, "That video is ${file.length() / 1048576} MB, but $channelName allows up to ${limit / 1048576} MB as an attachment. Use Shareable link instead.")
                }
                // The attachment is renamed with the current time and the picked extension, and
                // that name is what the attached row shows.
                val name = "video-${System.currentTimeMillis()}.$ext"
                val data = SeqUpload.multipart("/api/sequences/upload-media", file, name, mime,
                    mapOf("kind" to "video"))
                val url = data["url"].text ?: throw Api.Failure(0, "Upload failed")
                store.setConfig(step.id, "media_url", js(url))
                store.setConfig(step.id, "media_filename", js(name))
                store.setConfig(step.id, "send_as_link", jb(false))
            }
            Haptic.success()
        } catch (e: Exception) {
            setError(seqMessage(e, "Upload failed"))
        }
        // The cached copy is deleted after both success and failure; only the uploaded URL is
        // kept.
        file.delete()
        setUploading(false)
    }

/**
 * Builds a plain view intent for the given URI.
 */
internal fun intentFor(uri: Uri): Intent =
    Intent(Intent.ACTION_VIEW, uri)

@Composable
private fun Gap6() {
    Spacer(Modifier.width(6.dp).height(6.dp).padding(0.dp))
}
