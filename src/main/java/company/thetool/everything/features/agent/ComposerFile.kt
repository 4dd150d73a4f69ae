package company.thetool.everything.features.agent

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A file chosen for the agent: raw bytes + display name + MIME type. */
class ComposerFile(val data: ByteArray, val filename: String, val mimeType: String) {
    val isImage get() = mimeType.startsWith("image/")
    val isVideo get() = mimeType.startsWith("video/")
    val isAudio get() = mimeType.startsWith("audio/")

    companion object {
        /** Copy a picked uri's bytes + display name + MIME type off the main
         *  thread. Null when the uri can't be read. */
        suspend fun from(context: Context, uri: Uri): ComposerFile? = withContext(Dispatchers.IO) {
            // Any failure while resolving or reading the uri yields null instead of throwing.
            runCatching {
                val resolver = context.contentResolver
                val mimeType = resolver.getType(uri) ?: "application/octet-stream"
                var filename = "file"
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) filename = c.getString(0) ?: filename }
                // Loads the whole file into memory; a null stream makes the result null.
                val data = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
                ComposerFile(data, filename, mimeType)
            }.getOrNull()
        }
    }
}
