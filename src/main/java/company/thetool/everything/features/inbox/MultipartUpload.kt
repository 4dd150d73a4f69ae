/*
 * Sends fields and files as one multipart form POST on the IO dispatcher and returns the parsed
 * JSON reply. File parts share one byte counter against one total, so progress spans all files,
 * and every error leaves as Api.Failure.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.str
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.MultipartBody
import okhttp3.Request

internal suspend fun multipart(
    path: String,
    token: String,
    fields: List<Pair<String, String?>>,
    files: List<Pair<String, ComposerFile>>,
    onProgress: ((Float) -> Unit)?,
): JsonElement = withContext(Dispatchers.IO) {
    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
    for ((k, v) in fields) if (v != null) builder.addFormDataPart(k, v)
    // A floor of 1 keeps the progress division defined when there are no files or every file is
    // empty.
    val total = files.sumOf { it.second.data.size.toLong() }.coerceAtLeast(1L)
    val sent = Ref.LongRef()
    for ((name, file) in files) {
        builder.addFormDataPart(
            name,
            file.filename.replace("\"", ""),
            ComposerFileRequestBody(file, sent, onProgress, total),
        )
    }
    val req = Request.Builder()
        .url("https://api.example" + path)
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .post(builder.build())
        .build()
    val client = Api.http.newBuilder()
        .writeTimeout(5, TimeUnit.MINUTES)
        .readTimeout(3, TimeUnit.MINUTES)
        .build()
    try {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            // An unparseable or empty body becomes JsonNull, so the error lookups below fall
            // through to the status-code message.
            val parsed = runCatching { AppJson.parse(text ?: "") }.getOrNull() ?: JsonNull
            if (!resp.isSuccessful) {
                val msg = str(parsed, "error") ?: str(parsed, "message") ?: "Upload failed (${resp.code})."
                throw Api.Failure(resp.code, msg)
            }
            parsed
        }
    } catch (e: Api.Failure) {
        // Rethrown so server errors keep their status code instead of being rewrapped with code 0.
        throw e
    } catch (e: Exception) {
        throw Api.Failure(0, e.message ?: "Network error")
    }
}
