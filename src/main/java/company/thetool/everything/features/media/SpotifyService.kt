/*
 * Wraps the backend's Spotify endpoints through Api, decoding JSON replies into playback, device,
 * library, search and artist models and sending player and device changes as PUT bodies. Player
 * and device reads drop decode failures, while library, search and artist let a mismatch throw.
 */
package company.thetool.everything.features.media

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.obj
import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray

object SpotifyService {
    data class PlayerState(val connected: Boolean, val canControl: Boolean?, val state: SpotifyPlayback?)

    suspend fun player(): PlayerState {
        val j = Api.getJson("/api/spotify/player", nullOn404 = true)
        /**
         * connected is false unless the field is exactly true; canControl stays null when absent,
         * and a state that fails to decode becomes null.
         */
        return PlayerState(
            connected = j.bool("connected") == true,
            canControl = j.bool("canControl"),
            state = j.obj("state")?.let { runCatching { AppJson.json.decodeFromJsonElement(SpotifyPlayback.serializer(), it) }.getOrNull() },
        )
    }

    // Player actions go through PUT, with the action merged into the payload.
    suspend fun control(action: String, payload: Map<String, Any?> = emptyMap()) {
        // The pair is added last, so it replaces any "action" key already in payload.
        Api.putJson("/api/spotify/player", payload + ("action" to action))
    }

    suspend fun devices(): List<SpotifyDevice> {
        // A missing or non-array field yields an empty list, and entries that fail to decode are
        // skipped.
        val el = (Api.getJson("/api/spotify/devices", nullOn404 = true).arr("devices") as? JsonArray) ?: return emptyList()
        return el.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement(SpotifyDevice.serializer(), it) }.getOrNull() }
    }

    suspend fun transfer(deviceId: String, play: Boolean) {
        Api.putJson("/api/spotify/devices", mapOf("deviceId" to deviceId, "play" to play))
    }

    suspend fun library(): SpotifyLibrary = AppJson.json.decodeFromJsonElement(
        SpotifyLibrary.serializer(), Api.getJson("/api/spotify/library", nullOn404 = true))

    /**
     * URLEncoder writes spaces as "+", so "blue sky" would become "blue+sky"; the replace gives
     * "blue%20sky", while literal pluses are already "%2B".
     */
    suspend fun search(q: String): SpotifySearch = AppJson.json.decodeFromJsonElement(
        SpotifySearch.serializer(),
        Api.getJson("/api/spotify/search?q=" + URLEncoder.encode(q, "UTF-8").replace("+", "%20"),
            nullOn404 = true))

    suspend fun artist(id: String): SpotifyArtist = AppJson.json.decodeFromJsonElement(
        SpotifyArtist.serializer(), Api.getJson("/api/spotify/artist/$id", nullOn404 = true))
}
