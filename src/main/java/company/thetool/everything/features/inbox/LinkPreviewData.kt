/*
 * Nullable link preview fields; the loader drops previews lacking both title and image.
 */
package company.thetool.everything.features.inbox

data class LinkPreviewData(
	val title: String?,
	val image: String?,
	val siteName: String?,
	val description: String?,
)
