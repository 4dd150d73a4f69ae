/*
 * Waits 700 milliseconds, then calls SpotifyRemote.refresh.
 */
package company.thetool.everything.features.media

import kotlinx.coroutines.delay

private suspend fun refreshAfterPause() {
    delay(700)
    SpotifyRemote.refresh()
}
