/*
 * Records mono AAC microphone audio to a uniquely named cache file and returns its bytes on stop.
 * stop releases the recorder, reads the file and then deletes it, so each recording's bytes come
 * back only once. A second stop returns null.
 */
package company.thetool.everything.features.settings

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.UUID

internal class CallsRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /**
     * Returns false on any failure. The catch releases the recorder and deletes the partial file
     * before rethrowing into runCatching.
     */
    fun start(): Boolean = runCatching {
        val f = File(context.cacheDir, "recording-${UUID.randomUUID()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioChannels(1)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Throwable) {
            r.release()
            f.delete()
            throw e
        }
        recorder = r
        file = f
    }.isSuccess

    fun stop(): ByteArray? {
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        val f = file ?: return null
        file = null
        // A failed read returns null, but the file is still deleted.
        val data = runCatching { f.readBytes() }.getOrNull()
        f.delete()
        return data
    }
}
