/*
 * Groups recent items, playlists, albums and artists into one serializable value.
 */
package company.thetool.everything.features.media

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so decoding input without that key yields an empty list.
 */
@Serializable
data class SpotifyLibrary(
    val recent: List<SpotifyItem> = emptyList(),
    val playlists: List<SpotifyItem> = emptyList(),
    val albums: List<SpotifyItem> = emptyList(),
    val artists: List<SpotifyItem> = emptyList(),
)
