/*
 * Holds one serializable playback snapshot; every field has a default, so missing fields still
 * decode, and repeatMode uses the key repeat.
 */
package company.thetool.everything.features.media

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpotifyPlayback(
    val isPlaying: Boolean = false,
    val track: SpotifyTrack? = null,
    val progressMs: Double = 0.0,
    val device: SpotifyDevice? = null,
    val shuffle: Boolean = false,
    @SerialName("repeat") val repeatMode: String = "off",
)
