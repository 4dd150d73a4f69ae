/*
 * Sends a signed-in multipart form POST to the agent API and returns the response body parsed as
 * JSON. The caller's text fields and files become form parts in list order. The call runs on the
 * IO dispatcher through one shared client. HTTP error responses and exceptions raised during the
 * call are both reported as Api.Failure.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.str
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Multipart POST with the signed-in bearer token. Failures surface as [Api.Failure]:
 * 401 when signed out, the HTTP code for error responses, 0 for network errors.
 */
object AgentHttp {
    /**
     * One client is shared by every call, with read and write timeouts of two minutes each.
     */
    private val http = OkHttpClient.Builder()
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    suspend fun multipart(
        path: String,
        fields: List<Pair<String, String>>,
        files: List<Pair<String, ComposerFile>>,
    ): JsonElement {
        // The token is read before switching dispatchers, so no request is built when signed out.
        val token = Auth.accessToken() ?: throw Api.Failure(401, "Signed out")
        return withContext(Dispatchers.IO) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            fields.forEach { (name, value) -> builder.addFormDataPart(name, value) }
            // A mime type that OkHttp cannot parse gives a null media type, and the part is still
            // sent.
            files.forEach { (name, file) ->
                builder.addFormDataPart(
                    name,
                    file.filename,
                    file.data.toRequestBody(file.mimeType.toMediaTypeOrNull()),
                )
            }
            val request = Request.Builder()
                .url("https://api.example$path")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .post(builder.build())
                .build()
            try {
                // use closes the response whether the body is read or an exception is thrown.
                http.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // An empty or unparseable body becomes JsonNull instead of failing, so a
                    // successful call can return JsonNull.
                    val json = runCatching { AppJson.parse(text) }.getOrNull() ?: JsonNull
                    if (!resp.isSuccessful) {
                        // When no "error" string is found, the message includes the status, e.g.
                        // "Something went wrong (502).".
                        throw Api.Failure(resp.code, json.str("error") ?: "Something went wrong (${resp.code}).")
                    }
                    json
                }
            } catch (e: Api.Failure) {
                throw e
            } catch (e: Exception) {
                throw Api.Failure(0, e.message ?: "Network error")
            }
        }
    }
}
