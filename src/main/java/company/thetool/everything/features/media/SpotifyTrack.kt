/*
 * Carries one Spotify track's identifiers, display text, artwork and duration as a serializable
 * value.
 */
package company.thetool.everything.features.media

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults: empty text, null ids and links, and zero duration.
 */
@Serializable
data class SpotifyTrack(
    val id: String? = null,
    val uri: String? = null,
    val name: String = "",
    val artists: String = "",
    val album: String = "",
    val artwork: String? = null,
    val durationMs: Double = 0.0,
    val url: String? = null
)
