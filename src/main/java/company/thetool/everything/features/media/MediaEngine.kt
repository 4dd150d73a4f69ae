/*
 * Keeps one lazily built ExoPlayer and exposes its status as a StateFlow. play, resume, pause,
 * seek and cycleSpeed act on the player, while tick copies play state, position and duration back
 * into State. tick runs on player listener events and from a ticker loop that play starts and stop
 * cancels. The current source id and the last loaded URL decide whether play reloads or only
 * resumes. Speed outlives stop and is applied again on each fresh load.
 */
package company.thetool.everything.features.media

import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.Haptic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One active player + its state, shared by every screen in the process.
 * `play()` swaps the current source and starts playback.
 * Position/duration tick at 250ms for the scrubber.
 */
object MediaEngine {

    /** A media source: stable id drives "is this one loaded". */
    data class Source(
        val id: String,
        val title: String,
        val subtitle: String? = null,
        val poster: String? = null,
        val href: String? = null,
    )

    /**
     * Times are in seconds, converted from the player's milliseconds.
     */
    data class State(
        val current: Source? = null,
        val playing: Boolean = false,
        val time: Double = 0.0,
        val duration: Double = 0.0,
        val speed: Float = 1f,
    )

    /**
     * The list order is the cycle used by cycleSpeed, so after 4f it wraps back to 1f.
     */
    val speeds = listOf(1f, 1.25f, 1.5f, 2f, 3f, 4f)

    private var _player: ExoPlayer? = null
    /**
     * Ticker coroutines run on the main thread, where tick reads the player.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ticker: Job? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Built on first access. The listener refreshes state on play/pause and playback-state
     * changes, even when no ticker is running.
     */
    val player: ExoPlayer
        get() = _player ?: ExoPlayer.Builder(EverythingApp.context).build().also {
            _player = it
            it.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) { tick() }
                override fun onPlaybackStateChanged(playbackState: Int) { tick() }
            })
        }

    fun isCurrent(id: String) = _state.value.current?.id == id

    /** Load + play a source from a URL, re-using the single player. */
    fun play(url: String, source: Source, from: Double? = null) {
        val p = player
        // Loading is skipped only when both the source id and the URL match, so a same-id source
        // with a new URL loads again.
        if (isCurrent(source.id) && mediaUrl == url) {
            // Already loaded — just resume.
            _state.value = _state.value.copy(current = source)
            from?.let { p.seekTo((it * 1000).toLong()) }
            resume()
            return
        }
        mediaUrl = url
        p.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        p.prepare()
        // from is in seconds, so 12.5 becomes seekTo(12500).
        from?.let { p.seekTo((it * 1000).toLong()) }
        // Applies the stored speed, because a cycleSpeed call made before the player existed only
        // changed State.
        p.setPlaybackParameters(PlaybackParameters(_state.value.speed))
        p.play()
        _state.value = _state.value.copy(current = source)
        startTicker()
    }

    /**
     * The last URL passed to play. stop clears it, so the next play always reloads.
     */
    private var mediaUrl: String? = null

    fun resume() {
        val p = _player ?: return
        // A finished item restarts from the beginning instead of staying at the end.
        if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
        p.play()
        tick()
    }

    fun pause() {
        _player?.pause()
        tick()
    }

    fun toggle() {
        val p = _player ?: return
        Haptic.light()
        if (p.isPlaying) pause() else resume()
    }

    fun seek(seconds: Double) {
        _player?.seekTo((seconds.coerceAtLeast(0.0) * 1000).toLong())
        // The player seek is clamped at 0, but State takes the seconds as given until the next
        // tick replaces them with the real position.
        _state.value = _state.value.copy(time = seconds)
    }

    fun skip(by: Double) {
        val s = _state.value
        // With an unknown duration of 0, only the lower bound applies. For example, time 95,
        // duration 100 and by 10 seek to 100.
        val cap = if (s.duration > 0) s.duration else Double.MAX_VALUE
        seek((s.time + by).coerceIn(0.0, cap))
    }

    fun cycleSpeed() {
        // An unlisted speed gives index -1, which is coerced to 0, so the next speed is 1.25f.
        val i = speeds.indexOf(_state.value.speed).coerceAtLeast(0)
        val next = speeds[(i + 1) % speeds.size]
        _player?.setPlaybackParameters(PlaybackParameters(next))
        _state.value = _state.value.copy(speed = next)
        Haptic.light()
    }

    fun stop() {
        _player?.stop()
        _player?.clearMediaItems()
        mediaUrl = null
        ticker?.cancel()
        ticker = null
        // Resets every field except speed.
        _state.value = State(speed = _state.value.speed)
    }

    private fun startTicker() {
        // Cancels the old loop first so that repeated play calls keep a single loop.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                tick()
                delay(250)
            }
        }
    }

    private fun tick() {
        val p = _player ?: return
        // The player reports non-positive durations while the length is unknown, so those keep the
        // previous duration.
        _state.value = _state.value.copy(
            playing = p.isPlaying,
            time = p.currentPosition / 1000.0,
            duration = p.duration.takeIf { it > 0 }?.let { it / 1000.0 } ?: _state.value.duration,
        )
    }
}
