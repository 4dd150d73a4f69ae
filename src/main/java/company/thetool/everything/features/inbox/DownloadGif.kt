/*
 * Downloads a Giphy result's full image on the IO dispatcher and turns it into a ComposerFile,
 * throwing Api.Failure on a non-success status.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun downloadGif(g: GiphyResult): ComposerFile = withContext(Dispatchers.IO) {
    Api.http.newCall(Request.Builder().url(g.full).build()).execute().use { resp ->
        if (!resp.isSuccessful) throw Api.Failure(resp.code, "Couldn't load the GIF")
        val ct = resp.header("Content-Type") ?: "image/gif"
        // Each run of non-alphanumerics becomes one hyphen, capped at 40 chars: "Happy Cat!" gives
        // "Happy-Cat-"; an empty result falls back to "gif".
        val base = (g.title ?: "gif")
            .replace(Regex("[^a-zA-Z0-9]+"), "-")
            .take(40)
            .ifEmpty { "gif" }
        ComposerFile(
            data = resp.body?.bytes() ?: ByteArray(0),
            filename = "$base-${g.id}.gif",
            mimeType = if (ct.startsWith("image/")) ct else "image/gif",
        )
    }
}
