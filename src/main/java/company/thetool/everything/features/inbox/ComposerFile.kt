/*
 * Carries a file's bytes, name, MIME type and optional duration, and classifies the file as image,
 * video or audio by its MIME prefix.
 */
package company.thetool.everything.features.inbox

data class ComposerFile(
    val data: ByteArray,
    val filename: String,
    val mimeType: String,
    /** Duration in milliseconds, or null when not set. */
    val durationMs: Int? = null,
) {
    val isImage: Boolean get() = mimeType.startsWith("image/")
    val isVideo: Boolean get() = mimeType.startsWith("video/")
    val isAudio: Boolean get() = mimeType.startsWith("audio/")

    /**
     * Equality compares the filename and byte count only, so two files with the same name and size
     * but different bytes are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ComposerFile && other.filename == filename && other.data.size == data.size
    override fun hashCode(): Int = filename.hashCode() * 31 + data.size
}
