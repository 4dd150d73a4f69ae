/*
 * Groups search results by kind into one kotlinx-serializable value; every property has a default,
 * so absent keys decode without error.
 */
package company.thetool.everything.features.media

import kotlinx.serialization.Serializable

/**
 * Shows and episodes default to null instead of empty, so absent and empty stay distinguishable.
 */
@Serializable
data class SpotifySearch(
    val top: SpotifyItem? = null,
    val tracks: List<SpotifyItem> = emptyList(),
    val albums: List<SpotifyItem> = emptyList(),
    val artists: List<SpotifyItem> = emptyList(),
    val playlists: List<SpotifyItem> = emptyList(),

    val shows: List<SpotifyItem>? = null,
    val episodes: List<SpotifyItem>? = null,
)
