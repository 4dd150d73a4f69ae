package company.thetool.everything.features.settings

import android.content.Context
import android.net.Uri

/** Pulls the picked file's display name + raw bytes out of the content resolver. */
internal suspend fun readRecording(context: Context, uri: Uri): Pair<ByteArray?, String> {
    // A failed query or an empty cursor falls back to "recording", so the name is never null.
    val name = runCatching {
        context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: "recording"
    // Null when the stream cannot be opened or read. The whole file is held in memory.
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    return bytes to name
}
