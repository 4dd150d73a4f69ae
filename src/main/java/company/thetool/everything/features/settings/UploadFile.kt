/*
 * Uploads the bytes behind a content URI by HTTP PUT, streaming them from the content resolver
 * rather than holding the whole file in memory. uploadFile builds that body, a new client with a
 * ten-minute write timeout, and the request, then throws SettingsHTTP.Failure on a non-2xx
 * response.
 */
package company.thetool.everything.features.settings

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okio.source

suspend fun uploadFile(
    uploadUrl: String,
    signedMime: String,
    size: Long,
    context: android.content.Context,
    uri: android.net.Uri
) {
    val body = uploadRequestBody(signedMime, size, context, uri)
    val client = okhttp3.OkHttpClient.Builder()
        .writeTimeout(10, java.util.concurrent.TimeUnit.MINUTES)
        .readTimeout(2, java.util.concurrent.TimeUnit.MINUTES)
        .build()
    val req = okhttp3.Request.Builder().url(uploadUrl).put(body).build()
    client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw SettingsHTTP.Failure(resp.code, "Upload failed")
    }
}

/** The file at [uri] as a request body of type [mime] and length [size], streamed from the content resolver. */
private fun uploadRequestBody(mime: String, size: Long, context: android.content.Context, uri: android.net.Uri): okhttp3.RequestBody =
    object : okhttp3.RequestBody() {
        override fun contentType(): okhttp3.MediaType? = mime.toMediaTypeOrNull()
        // The caller's size is sent as the length, so it must match the number of bytes the stream
        // yields.
        override fun contentLength(): Long = size
        override fun writeTo(sink: okio.BufferedSink) {
            // A null stream becomes an IOException that fails the call, and use closes the source
            // after writeAll.
            val input = context.contentResolver.openInputStream(uri) ?: throw java.io.IOException("Can't read the file")
            input.source().use { sink.writeAll(it) }
        }
    }
