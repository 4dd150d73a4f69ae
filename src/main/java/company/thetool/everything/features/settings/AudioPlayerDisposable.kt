/*
 * Wraps a CallsAudioPlayer so a Compose DisposableEffect stops it when the effect is disposed.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.DisposableEffectResult

internal class AudioPlayerDisposable(
    private val player: CallsAudioPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
    }
}
