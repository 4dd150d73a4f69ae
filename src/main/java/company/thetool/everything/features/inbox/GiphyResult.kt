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
) {
    /** The full-size rendition: its URL and, when known, its size in pixels. */
    data class Rendition(val url: String, val width: Int?, val height: Int?)

    val original: Rendition get() = Rendition(full, previewWidth?.toInt(), previewHeight?.toInt())
    val gif: Rendition get() = original
    /** What a screen reader says for the GIF. */
    val previewText: String get() = title?.takeIf { it.isNotBlank() } ?: "GIF"
}
