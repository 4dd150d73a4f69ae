package company.thetool.everything.features.media

import android.content.Intent
import android.net.Uri
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Single shared holder of Spotify playback state and the controls that act on it.
 */
object SpotifyRemote {
    data class State(
        /** null = not yet checked, true = authed, false = not connected. */
        val connected: Boolean? = null,
        val canControl: Boolean = true,
        val playback: SpotifyPlayback? = null,
        val hidden: Boolean = false,
        /** Progress at the last server snapshot, ms, and the wall-clock it landed — the interpolation anchor. */
        val anchorProgress: Double = 0.0,
        val anchorAt: Long = 0L,
        /** Non-null while the user drags the scrubber. */
        val scrubbingTo: Double? = null,
        /** Locally set volume percent; takes precedence over the device's reported volume. */
        val localVolume: Double? = null,
    ) {
        val track: SpotifyTrack? get() = playback?.track
        val playing: Boolean get() = playback?.isPlaying == true
        val duration: Double get() = (track?.durationMs ?: 0).toDouble()
        /**
         * With no local or device volume this is 0.0, which reads as muted.
         */
        val volume: Double get() = localVolume ?: playback?.device?.volumePercent ?: 0.0
        val muted: Boolean get() = volume == 0.0

        /** Interpolated progress so the bar ticks between polls. */
        fun progress(now: Long = System.currentTimeMillis()): Double {
            // A drag position wins over everything, even with no playback loaded.
            scrubbingTo?.let { return it }
            val playback = playback ?: return 0.0
            if (!playback.isPlaying) return anchorProgress
            // While playing, the bar advances by wall-clock time since the anchor. For example, an
            // anchor of 30000 ms taken 4000 ms ago gives 34000, capped at the track duration. With
            // a zero duration the value is left uncapped.
            val p = anchorProgress + (now - anchorAt)
            return if (duration > 0) min(p, duration) else p
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val _state = MutableStateFlow(
        State(hidden = EverythingApp.prefs.getBoolean(HIDDEN_KEY, false))
    )
    val state: StateFlow<State> = _state

    private var watchers = 0
    internal var loop: Job? = null

    private const val HIDDEN_KEY = "spotify-player-hidden"
    private const val POLL_PLAYING = 5_000L
    private const val POLL_IDLE = 20_000L
    /** Pause after a transfer before re-reading the player. */
    private const val SETTLE = 700L

    fun setHidden(v: Boolean) {
        _state.value = _state.value.copy(hidden = v)
        EverythingApp.prefs.edit().putBoolean(HIDDEN_KEY, v).apply()
    }

    /** Freeze the bar at a drag position (null releases it back to interpolation). */
    fun scrub(ms: Double?) {
        _state.value = _state.value.copy(scrubbingTo = ms)
    }

    // ── Lifecycle — polls while anything is watching ──────────────────────────

    fun watch() {
        watchers++
        if (loop != null) return
        loop = scope.launch {
            while (true) {
                refresh()
                val playing = _state.value.playback?.isPlaying == true
                val delayMs = when {
                    // While the user drags, poll at the faster rate whatever the play state.
                    _state.value.scrubbingTo != null -> POLL_PLAYING
                    watchers <= 0 -> POLL_IDLE
                    playing -> POLL_PLAYING
                    else -> POLL_IDLE
                }
                delay(delayMs)
            }
        }
    }

    fun unwatch() {
        // Extra unwatch calls cannot push the count below zero.
        watchers = max(0, watchers - 1)
        if (watchers == 0) {
            // Cancellation takes effect at the next suspension, in the delay or inside refresh.
            loop?.cancel()
            loop = null
        }
    }

    // ── State ─────────────────────────────────────────────────────────────────

    suspend fun refresh() {
        try {
            val res = SpotifyService.player()
            _state.value = _state.value.let {
                it.copy(
                    connected = res.connected,
                    canControl = res.canControl ?: it.canControl,
                    playback = res.state,
                    anchorProgress = res.state?.progressMs ?: 0.0,
                    anchorAt = System.currentTimeMillis(),
                )
            }
        } catch (_: Exception) {
            // A poll failure is ignored; the next tick tries again.
        }
    }

    /**
     * Apply a control to the visible state immediately, fire it at the server, then
     * re-fetch once it settles.
     */
    suspend fun control(action: String, payload: Map<String, Any?> = emptyMap()): Boolean {
        val s = _state.value
        val now = System.currentTimeMillis()

        // Pause and resume re-anchor at the currently shown progress before flipping isPlaying.
        // This keeps the bar from jumping forward by the time elapsed since the last poll.
        _state.value = s.let {
            val pb = it.playback
            when (action) {
                "pause" -> it.copy(
                    playback = pb?.copy(isPlaying = false),
                    anchorProgress = it.progress(now),
                    anchorAt = now,
                )
                "play" -> // Resuming only — progress() is frozen at the pause anchor.
                    if (payload["contextUri"] == null && payload["uris"] == null) {
                        it.copy(
                            playback = pb?.copy(isPlaying = true),
                            anchorProgress = it.progress(now),
                            anchorAt = now,
                        )
                    } else it
                "shuffle" -> it.copy(playback = pb?.copy(shuffle = payload["state"] == true))
                "repeat" -> (payload["state"] as? String)?.let { m ->
                    it.copy(playback = pb?.copy(repeatMode = m))
                } ?: it
                "seek" -> (payload["positionMs"] as? Number)?.let { pos ->
                    it.copy(anchorProgress = pos.toDouble(), anchorAt = now)
                } ?: it
                else -> it
            }
        }

        return try {
            SpotifyService.control(action, payload)
            // Re-read the player after a short delay.
            scope.launch {
                delay(SETTLE)
                refresh()
            }
            true
        } catch (e: Exception) {
            Toasts.error((e as? Api.Failure)?.message ?: "Could not reach Spotify")
            // refresh() swallows its own errors, so if this read also fails the optimistic state
            // stays until the next poll.
            refresh() // roll the optimistic state back to truth
            false
        }
    }

    // ── Playback verbs ────────────────────────────────────────────────────────

    suspend fun togglePlay() {
        Haptic.light()
        control(if (_state.value.playing) "pause" else "play")
    }

    /**
     * Play an item. A context item plays as a whole; a track with a collection plays
     * that collection as context starting at the track; a lone track becomes the
     * whole play queue instead.
     */
    suspend fun play(item: SpotifyItem, deviceId: String? = null): Boolean {
        val payload = mutableMapOf<String, Any?>()
        deviceId?.let { payload["deviceId"] = it }
        when {
            item.playsAsContext -> payload["contextUri"] = item.uri
            item.contextUri != null -> {
                payload["contextUri"] = item.contextUri
                // The collection plays as context, starting at this track.
                payload["offsetUri"] = item.uri
            }
            else -> payload["uris"] = listOf(item.uri)
        }
        return control("play", payload)
    }

    suspend fun seek(fraction: Double) {
        val dur = _state.value.duration
        if (dur <= 0) return
        // Clear the drag first so the seek anchor set by control shows instead of the stale drag
        // position.
        scrub(null) // release the drag before the server ack comes back
        // A fraction of 0.25 of a 200000 ms track sends 50000.
        control("seek", mapOf("positionMs" to Math.round(fraction * dur).toDouble()))
    }

    /** Local-first: the state updates instantly, then the change is sent to the server. */
    fun setVolume(percent: Double) {
        // 150 becomes 100, and 33.6 becomes 34.
        val v = Math.round(percent.coerceIn(0.0, 100.0)).toDouble()
        _state.value = _state.value.copy(localVolume = v)
        // Only non-zero levels are kept, so unmuting never restores 0.
        if (v > 0) preMute = v
        scope.launch {
            try {
                SpotifyService.control("volume", mapOf("percent" to v.toInt()))
            } catch (_: Exception) {
                // Drop the optimistic value, but only if the user hasn't moved on.
                if (_state.value.localVolume == v) _state.value = _state.value.copy(localVolume = null)
            }
        }
    }

    /** Pre-mute level — toggling back up restores the user's loudness, not a fixed 50. */
    private var preMute = 50.0

    fun toggleMute() {
        val s = _state.value
        setVolume(if (s.volume > 0) 0.0 else preMute.takeIf { it > 0 } ?: 50.0)
    }

    suspend fun cycleRepeat() {
        val modes = listOf("off", "context", "track")
        val cur = _state.value.playback?.repeatMode ?: "off"
        // An unknown mode gives indexOf -1, which is coerced to 0, so it moves to "context".
        // "track" (index 2) wraps round to "off" since (2+1) % 3 = 0.
        val next = modes[(modes.indexOf(cur).coerceAtLeast(0) + 1) % modes.size]
        control("repeat", mapOf("state" to next))
    }

    /** Switches playback to another device, preserving play state on arrival. */
    suspend fun transfer(device: SpotifyDevice) {
        // A device with no id is ignored.
        val id = device.id ?: return
        try {
            // Read before the transfer so the new device inherits the current play state.
            val keepPlaying = _state.value.playing
            SpotifyService.transfer(id, keepPlaying)
            delay(SETTLE)
            refresh()
        } catch (e: Exception) {
            Toasts.error((e as? Api.Failure)?.message ?: "Couldn't switch device")
        }
    }

    /** Hands off to the installed Spotify app; falls back to the open.spotify web player. */
    fun openSpotifyApp(uri: String? = null) {
        val ctx = EverythingApp.context
        // The bare scheme opens the app without a specific item.
        val appUri = uri ?: "spotify:"
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(appUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com")).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
            } catch (_: Throwable) {
                // Neither resolvable — nothing sane to do from here.
            }
        }
    }
}
