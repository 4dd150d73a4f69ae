/*
 * Captures microphone audio to an AAC file in the cache directory, then uploads it in three steps:
 * an init call for an upload URL, a PUT of the file, and a finalize call with the metadata. One
 * object holds the recorder, the output file, the time counters and a phase flow the UI can
 * observe. Calls go start, any number of togglePause, then stop. Saving runs the upload on the
 * session scope, and the phase returns to Idle whether or not it succeeds. On failure the file is
 * kept, and the toast's Retry action runs the upload again.
 */
package company.thetool.everything.features.meetings

import android.media.MediaRecorder
import android.os.Build
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.data.str
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Records meetings and uploads them like any video. A started recording runs until it is
 * stopped explicitly. One recording at a time.
 */
object MeetingRecorder {

    enum class Phase { Idle, Recording, Paused, Saving }

    private val _phase = MutableStateFlow(Phase.Idle)
    val phase: StateFlow<Phase> = _phase

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var banked = 0L          // recorded time before the current run
    /**
     * Null while paused or idle. While recording, elapsed adds the time since this moment to
     * banked.
     */
    private var runStarted: Long? = null
    internal var title = ""

    val isActive: Boolean get() = _phase.value == Phase.Recording || _phase.value == Phase.Paused

    /**
     * For example, with banked at 30000 and a run started 5000 ms ago, this gives 35000. While
     * paused it returns banked alone.
     */
    fun elapsed(now: Long = System.currentTimeMillis()): Long =
        banked + (runStarted?.let { now - it } ?: 0)

    /** Begin recording. With an activity, this first asks for the microphone, then starts the capture. */
    fun start(activity: MainActivity?) {
        // Only Idle can start, so calls while recording, paused or saving do nothing.
        if (_phase.value != Phase.Idle) return
        val go: () -> Unit = {
            try {
                val f = File(EverythingApp.context.cacheDir, "meeting-${UUID.randomUUID()}.m4a")
                // The constructor that takes a Context is used on API 31 (S) and later, and the
                // deprecated no-argument one on older versions.
                val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    MediaRecorder(EverythingApp.context) else @Suppress("DEPRECATION") MediaRecorder()
                try {
                    rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    rec.setAudioSamplingRate(44100)
                    rec.setAudioChannels(1)
                    rec.setAudioEncodingBitRate(128_000)
                    rec.setOutputFile(f.absolutePath)
                    rec.prepare(); rec.start()
                } catch (e: Exception) { rec.release(); f.delete(); throw e }
                recorder = rec; file = f
                title = "Meeting, ${MtgDate.format(Instant.now(), "MMM d, yyyy, h:mm a")}"
                // Resetting banked makes each new recording count from zero.
                banked = 0; runStarted = System.currentTimeMillis(); _phase.value = Phase.Recording
                Haptic.medium()
            } catch (_: Exception) { Toasts.error("Couldn't start recording") }
        }
        // Without an activity, no permission is requested and capture is tried directly.
        if (activity == null) go() else activity.requestMicrophone { ok ->
            if (ok) go() else Toasts.error("Allow the microphone in Settings to record meetings")
        }
    }

    fun togglePause() {
        // After stop, recorder is null, so this does nothing while idle or saving.
        val rec = recorder ?: return
        if (_phase.value == Phase.Recording) {
            // banked must take elapsed() before runStarted is cleared, or the current run's time
            // would be lost.
            rec.pause(); banked = elapsed(); runStarted = null; _phase.value = Phase.Paused
        } else if (_phase.value == Phase.Paused) {
            rec.resume(); runStarted = System.currentTimeMillis(); _phase.value = Phase.Recording
        }
        Haptic.light()
    }

    fun stop(save: Boolean) {
        if (!isActive) return
        val rec = recorder ?: return
        val f = file ?: return
        // The duration is read before runStarted and banked are reset below.
        val dur = elapsed()
        val stopped = runCatching { rec.stop() }.isSuccess     // can throw if stopped too soon
        rec.release(); recorder = null; runStarted = null; banked = 0
        // Discards when saving was not asked for or stop failed. The toast shows only in the
        // second case.
        if (!save || !stopped) {
            if (save) Toasts.error("Recording too short to save")
            f.delete(); file = null; _phase.value = Phase.Idle
            return
        }
        _phase.value = Phase.Saving; Haptic.success()
        // The title is passed now, so the upload and any retry use this recording's title.
        AppSession.scope.launch { upload(f, dur, title) }
    }

    private suspend fun upload(f: File, durationMs: Long, title: String) {
        try {
            val init = Api.postJson("/api/videos/upload-init", mapOf("contentType" to "video/mp4"))
            // A missing URL or a failed PUT throws into the catch, which keeps the file for a
            // retry.
            val uploadUrl = str(init, "uploadUrl") ?: throw IllegalStateException()
            val mime = str(init, "mimeType") ?: "video/mp4"
            // execute() blocks, so it runs on the IO dispatcher.
            val put = withContext(Dispatchers.IO) {
                Db.http.newCall(Request.Builder().url(uploadUrl)
                    .put(f.asRequestBody(mime.toMediaType())).build()).execute().use { it.isSuccessful }
            }
            if (!put) throw IllegalStateException()
            Api.postJson(
                "/api/videos/upload-finalize",
                mapOf(
                    "videoId" to str(init, "videoId"), "storedPath" to str(init, "storedPath"),
                    "mimeType" to mime, "durationMs" to durationMs, "isMeeting" to true,
                    "meetingSource" to "iphone", "title" to title, "fileSize" to f.length(),
                ),
            )
            // The file is deleted only after finalize succeeds.
            f.delete(); file = null; _phase.value = Phase.Idle
            Toasts.show("Recording saved. Transcribing now.")
        } catch (_: Exception) {
            // Keep the recording; surface a retry (no audio lost).
            _phase.value = Phase.Idle
            Toasts.show(Toast("Couldn't upload the recording", actionLabel = "Retry", onAction = {
                if (_phase.value == Phase.Idle) {
                    _phase.value = Phase.Saving
                    AppSession.scope.launch { upload(f, durationMs, title) }
                } else Toasts.error("Finish the current recording first")
            }, isError = true, dismissMs = 12000))
        }
    }

    /** "m:ss" or "h:mm:ss". */
    fun format(ms: Long): String {
        val t = (ms / 1000).toInt()
        // For example, 3725000 ms gives t=3725 and "1:02:05". 65000 ms gives "1:05". Under an
        // hour, minutes come from t / 60 directly.
        val h = t / 3600; val m = (t / 60) % 60; val s = t % 60
        return if (t >= 3600) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(t / 60, s)
    }
}
