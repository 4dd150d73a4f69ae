/*
 * Disconnects Spotify and reloads its status, with the disconnecting flag held true during the
 * request; also holds the status loader that this flow reuses.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun spotifyDisconnect(status: MutableState<JsonNode?>, disconnecting: MutableState<Boolean>) = run {
    disconnecting.value = true
    try {
        // If this post throws, the status is not reloaded and no success toast appears, but the
        // flag is still cleared below.
        SettingsHTTP.post("/api/spotify/disconnect", null)
        loadSpotify(status)
        SettingsToaster.success("Spotify disconnected")
    } catch (e: Exception) {
        SettingsToaster.error("Could not disconnect Spotify")
    }
    disconnecting.value = false
}

/** Reloads Spotify's connection status; null when the request fails. */
internal suspend fun loadSpotify(status: MutableState<JsonNode?>) {
    status.value = SettingsHTTP.tryGet("/api/spotify/status")
}
