/*
 * Serializable artist data whose defaults let absent keys decode as null or empty lists.
 */
package company.thetool.everything.features.media

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyArtist(
    val artist: SpotifyItem? = null,
    val topTracks: List<SpotifyItem> = emptyList(),
    val albums: List<SpotifyItem> = emptyList(),
)
