package company.thetool.everything.features.inbox

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Where a message's media can be read from, with the headers to send: a web, content or file address
 * as it is; a path under the product's media mount ([MessageMediaPath]) is fetched signed in into the
 * cache first and given as the app's file provider's content address, which other apps may be granted.
 * Null when there is nothing to read, or the path leads anywhere else.
 */
internal suspend fun mediaUri(path: String): Pair<Uri, Map<String, String>>? {
    if (path.isBlank()) return null
    val uri = Uri.parse(path)
    if (uri.scheme in setOf("http", "https", "content", "file")) return uri to emptyMap()
    if (!MessageMediaPath.isOurs(path)) return null
    return runCatching {
        val bytes = Api.bytes(path)
        withContext(Dispatchers.IO) {
            File(EverythingApp.context.cacheDir, "inbox-media-" + path.hashCode().toUInt() + "." + path.substringAfterLast('.', "bin"))
                .apply { writeBytes(bytes) }
        }
    }.getOrNull()?.let { FileProvider.getUriForFile(EverythingApp.context, "company.thetool.everything.files", it) to emptyMap() }
}

/** Opens [media] in the app that views its kind; says so when there is none. */
internal suspend fun openFile(context: Context, media: InboxMessageMedia) {
    val (uri) = mediaUri(media.url) ?: return Toasts.error("This file can't be opened")
    val type = when (media.kind) {
        "image" -> "image/*"
        "video" -> "video/*"
        "audio" -> "audio/*"
        else -> null
    }
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(view)
    } catch (_: ActivityNotFoundException) {
        Toasts.error("No app here opens ${media.filename ?: "this file"}")
    }
}
