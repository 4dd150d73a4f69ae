package company.thetool.everything.features.inbox

import kotlinx.serialization.Serializable

/**
 * Only id is required; absent preview and full decode to empty strings, and absent dimensions to
 * null.
 */
@Serializable
data class GiphyResult(
    val id: String,
    val title: String? = null,
    val preview: String = "",
    val previewWidth: Double? = null,
    val previewHeight: Double? = null,
    val full: String = "",
)
