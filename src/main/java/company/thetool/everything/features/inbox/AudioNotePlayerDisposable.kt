/*
 * Releases the shared MediaPlayer when a Compose effect is disposed, then nulls the state so later
 * reads never get a released player.
 */
package company.thetool.everything.features.inbox

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class AudioNotePlayerDisposable(
    private val playerState: androidx.compose.runtime.MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
        playerState.value = null
    }
}
