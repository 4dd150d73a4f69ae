/*
 * Plays one recording at a time from a URL and publishes the active id as Compose state. toggle
 * stops any current player first. Tapping the playing id again stops it, and tapping another id
 * switches to it.
 */
package company.thetool.everything.features.settings

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class CallsAudioPlayer {
    private var player: MediaPlayer? = null
    var playingId: String? by mutableStateOf(null)

    fun toggle(id: String, url: String) {
        if (playingId == id) { stop(); return }
        stop()
        val mp = MediaPlayer()
        runCatching {
            mp.setDataSource(url)
            mp.setOnPreparedListener { it.start() }
            // When playback finishes, stop runs and clears playingId.
            mp.setOnCompletionListener { stop() }
            mp.prepareAsync()
            player = mp
            playingId = id
        }.onFailure { mp.release() }
    }

    fun stop() {
        runCatching { player?.stop() }
        player?.release()
        player = null
        playingId = null
    }
}
