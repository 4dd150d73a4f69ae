package company.thetool.everything.features.inbox

import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

// Write the file's bytes in chunks, reporting progress per chunk. The byte
// accounting is shared across parts so the bar covers the whole request body.
internal class ComposerFileRequestBody(
    private val file: ComposerFile,
    private val sent: Ref.LongRef,
    private val onProgress: ((Float) -> Unit)?,
    private val total: Long,
) : RequestBody() {
    override fun contentType(): MediaType? = file.mimeType.toMediaType()
    override fun contentLength(): Long = file.data.size.toLong()
    override fun writeTo(sink: BufferedSink) {
        val data = file.data
        var offset = 0
        val step = 64 * 1024
        // A 150 KiB file goes out as 64, 64 and 22 KiB chunks; an empty file writes nothing and
        // reports no progress.
        while (offset < data.size) {
            val n = minOf(step, data.size - offset)
            sink.write(data, offset, n)
            offset += n
            sent.element += n
            // The fraction counts every file's bytes, since sent spans all parts; total must be
            // nonzero.
            onProgress?.invoke(sent.element.toFloat() / total)
        }
    }
}
