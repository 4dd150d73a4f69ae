/*
 * Plays one call recording at a time through a single shared MediaPlayer, and publishes through
 * state which id is loaded and whether it is playing. toggle either pauses or resumes the player
 * already holding that id, or stops it and builds a new one. The new player prepares
 * asynchronously with the bearer token as a header, and its listeners then update state. stop
 * releases the player and resets state to State().
 */
package company.thetool.everything.features.calls

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import company.thetool.everything.EverythingApp
import company.thetool.everything.auth.Auth
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Streams a call recording through Android's [MediaPlayer], sending the bearer token.
 * One player at a time: tapping a different call stops the current one.
 */
object RecordingPlayer {
    data class State(
        val id: String? = null,
        val playing: Boolean = false,
    )

    private var player: MediaPlayer? = null
    /**
     * Stays false until the prepared listener fires, so toggle ignores taps on an id that is still
     * loading.
     */
    private var prepared = false

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** Start `id`, pause the one that's playing, or resume the paused one. */
    suspend fun toggle(id: String) {
        Haptic.light()
        val current = player
        if (current != null && _state.value.id == id) {
            // Still preparing; the prepared listener starts playback.
            if (!prepared) return
            if (current.isPlaying) {
                current.pause()
            } else {
                current.start()
            }
            // Reads isPlaying after the call, so state shows what the player actually did.
            _state.value = State(id, current.isPlaying)
            return
        }
        stop()
        // With no token, playback ends here and state stays at the empty value that stop set.
        val token = Auth.accessToken() ?: return
        val mp = MediaPlayer()
        player = mp
        prepared = false
        // Published before preparing, so the id shows as selected but not yet playing.
        _state.value = State(id, playing = false)
        runCatching {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(
                EverythingApp.context,
                Uri.parse("https://backend.example/api/twilio/recordings/$id"),
                mapOf("Authorization" to "Bearer $token"),
            )
            mp.setOnPreparedListener {
                prepared = true
                it.start()
                _state.value = State(id, playing = true)
            }
            mp.setOnCompletionListener { _state.value = State(id, playing = false) }
            mp.setOnErrorListener { _, _, _ ->
                Toasts.error("Couldn't play the recording")
                _state.value = State()
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                true
            }
            mp.prepareAsync()
        }.onFailure {
            Toasts.error("Couldn't play the recording")
            stop()
        }
    }

    fun stop() {
        player?.apply {
            // MediaPlayer.stop throws in some states, such as while preparing; wrapping it lets
            // release still run.
            runCatching { stop() }
            release()
        }
        player = null
        _state.value = State()
    }
}
