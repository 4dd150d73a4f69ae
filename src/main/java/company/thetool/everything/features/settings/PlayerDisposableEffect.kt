/*
 * Stops playback of the VideoView held in shared state when a Compose effect is disposed.
 */
package company.thetool.everything.features.settings

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlayerDisposableEffect(private val viewDelegate: MutableState<VideoView?>) : DisposableEffectResult {
    override fun dispose() {
        // With no view assigned yet, disposal does nothing.
        viewDelegate.value?.stopPlayback()
    }
}
