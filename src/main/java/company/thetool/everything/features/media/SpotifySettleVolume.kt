package company.thetool.everything.features.media

import kotlinx.coroutines.delay

private suspend fun settleVolume(volume: Double) {
    // The 900 ms wait happens only on success; after a failure the pending volume is cleared at
    // once.
    if (SpotifyRemote.control("volume", mapOf("volumePercent" to volume))) {
        delay(900)
    }
    // Drop the pending local volume once no newer value has replaced it
    val current = SpotifyRemote._state.value
    if (current.localVolume == volume) SpotifyRemote._state.value = current.copy(localVolume = null)
}
