package company.thetool.everything.features.inbox

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID

/**
 * Grava nota de voz com MediaRecorder, AAC/M4A. startedAt fica não-nulo
 * enquanto grava.
 */
class InboxVoiceRecorder {
	var startedAt by mutableStateOf<Long?>(null)
		private set
	val isRecording get() = startedAt != null

	private var recorder: MediaRecorder? = null
	private var file: File? = null

	/** Inicia gravação. Retorna false se o microfone não pôde ser aberto. */
	fun start(context: Context): Boolean {
		val out = File(context.cacheDir, "voice-${UUID.randomUUID()}.m4a")
		// Android S and later take the context; older versions use the deprecated constructor.
		val rec = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder())
		return runCatching {
			rec.setAudioSource(MediaRecorder.AudioSource.MIC)
			rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
			rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
			rec.setAudioSamplingRate(44100)
			rec.setAudioEncodingBitRate(96000)
			rec.setOutputFile(out.absolutePath)
			rec.prepare()
			rec.start()
			// Fields are set only after start succeeds, so a failed start leaves the recorder
			// idle.
			recorder = rec
			file = out
			startedAt = System.currentTimeMillis()
			true
		}.getOrElse {
			rec.release()
			false
		}
	}

	/** Para, lê o arquivo e devolve um ComposerFile. */
	fun stop(): ComposerFile? {
		// Not recording, so there is nothing to return.
		val rec = recorder ?: return null
		val started = startedAt ?: 0L
		// stop can throw when too little was recorded, leaving an empty file that is rejected
		// below.
		runCatching { rec.stop() } // falha ao parar é ignorada
		rec.release()
		recorder = null
		startedAt = null
		val f = file ?: return null
		file = null
		val bytes = runCatching { f.readBytes() }.getOrNull() ?: return null
		f.delete()
		if (bytes.isEmpty()) return null
		// Duration is in milliseconds, e.g. started at 1000 and stopped at 6500 gives 5500.
		return ComposerFile(
			bytes,
			"voice-note.m4a",
			"audio/mp4",
			(System.currentTimeMillis() - started).toInt(),
		)
	}

	/** Descarta a gravação em curso (sem retorno). */
	fun cancel() {
		recorder?.let { runCatching { it.stop() }; it.release() }
		recorder = null
		startedAt = null
		file?.delete()
		file = null
	}
}
