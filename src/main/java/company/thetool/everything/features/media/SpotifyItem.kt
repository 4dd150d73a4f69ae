package company.thetool.everything.features.media

import kotlinx.serialization.Serializable

/**
 * A Spotify browse item.
 */
@Serializable
data class SpotifyItem(
    val id: String = "",
    val uri: String = "",
    val name: String = "",
    val subtitle: String = "",
    val image: String? = null,
    val kind: String = "track",
    /** True when it plays as a whole context rather than a single track. */
    val playsAsContext: Boolean = false,
    val contextUri: String? = null,
)
