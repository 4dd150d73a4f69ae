/*
 * Refreshes SpotifyRemote once, then keeps refreshing every 5 s while playing or every 20 s
 * otherwise, until connected is exactly false (null keeps polling) or scope stops being active.
 */
package company.thetool.everything.features.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun spotifyWatchLoop(scope: CoroutineScope) {
    if (!scope.isActive) { SpotifyRemote.loop = null; return }
    SpotifyRemote.refresh()
    // Polls more often while something is playing
    while (SpotifyRemote._state.value.connected != false) {
        delay(if (SpotifyRemote._state.value.playing) 5_000 else 20_000)
        if (!scope.isActive) { SpotifyRemote.loop = null; return }
        SpotifyRemote.refresh()
    }
    // Every exit path clears loop.
    SpotifyRemote.loop = null
}
