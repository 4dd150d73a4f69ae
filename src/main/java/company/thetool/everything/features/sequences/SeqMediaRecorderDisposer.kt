package company.thetool.everything.features.sequences

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Disposes a {@link MediaRecorder} held in a {@link MutableState} when its scope leaves. */
class SeqMediaRecorderDisposer(
    scope: DisposableEffectScope,
    private val recorderState: MutableState<MediaRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        // stop() can throw, for example if recording never started; ignoring that still lets
        // release() run.
        runCatching { recorderState.value?.stop() }
        recorderState.value?.release()
    }
}
