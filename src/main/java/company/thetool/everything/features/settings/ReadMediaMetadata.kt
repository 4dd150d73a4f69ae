/*
 * Reads a media item's duration, width and height with a MediaMetadataRetriever, which the finally
 * block releases on every path.
 */
package company.thetool.everything.features.settings

// Duration in ms, width and height; null when the media can't be read.
suspend fun readMediaMetadata(
    context: android.content.Context,
    uri: android.net.Uri
): Triple<Long?, Int?, Int?>? {
    // Any exception, including one from setDataSource or release, yields null instead of
    // propagating.
    return kotlin.runCatching {
        val mmr = android.media.MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            // A key that is missing or not numeric gives null for that value alone, so the triple
            // may be partly filled.
            val dur = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            val w = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
            val h = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            Triple(dur, w, h)
        } finally {
            mmr.release()
        }
    }.getOrNull()
}
