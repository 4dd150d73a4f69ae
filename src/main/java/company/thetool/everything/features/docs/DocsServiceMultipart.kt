/*
 * Sends one file as a multipart form POST to the API under the current user's bearer token. It
 * returns the response text on success and otherwise throws a failure carrying the HTTP status.
 */
package company.thetool.everything.features.docs

import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Db
import company.thetool.everything.data.str
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads [data] as the `file` form part to [path] with the signed-in user's token and returns the response body. */
internal suspend fun multipartUpload(fileName: String, data: ByteArray, mimeType: String, path: String): String {
    // A signed-out caller fails with 401 before any request is built.
    val token = Auth.accessToken() ?: throw Api.Failure(401, "Signed out")
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
        "file", fileName, data.toRequestBody(mimeType.toMediaType()),
    ).build()
    val request = Request.Builder().url("https://api.example" + path).header("Authorization", "Bearer $token").post(body).build()
    // use closes the response on both the return and the throw below.
    Db.http.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (response.isSuccessful) return text
        // Prefers the server's "error" field; otherwise, for example, a 500 gives "Upload failed
        // (500).".
        throw Api.Failure(response.code, AppJson.parse(text).str("error") ?: "Upload failed (${response.code}).")
    }
}
