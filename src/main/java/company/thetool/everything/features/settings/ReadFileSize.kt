package company.thetool.everything.features.settings

// Returns -1 when the size can't be determined.
suspend fun readFileSize(context: android.content.Context, uri: android.net.Uri): Long {
    // A null descriptor, a thrown exception or an unknown length all give -1.
    return kotlin.runCatching { context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
}
