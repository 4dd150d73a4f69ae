/*
 * Posts a signing request for one stored object, authorised by the current access token and the
 * API key, on the IO dispatcher, then turns the signedURL from the JSON reply into a full URL
 * under the storage base.
 */
package company.thetool.everything.features.meetings

import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Db
import company.thetool.everything.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Requests a signed URL for a stored object; null when there is no access token or the request fails. */
internal suspend fun createSignedStorageUrl(path: String, bucket: String, expiresIn: Int): String? =
    withContext(Dispatchers.IO) {
        val token = Auth.accessToken() ?: return@withContext null
        // Leading slashes are dropped and each segment is encoded separately, keeping the
        // separating slashes literal: "/a/b" becomes enc("a")/enc("b").
        val encodedPath = path.trimStart('/')
            .split('/').joinToString("/") { MeetingsService.enc(it) }
        val body = "{\"expiresIn\":$expiresIn}"
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${Db.base}/storage/v1/object/sign/$bucket/$encodedPath")
            .header("apikey", Db.apiKey)
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        // Thrown exceptions and non-success statuses both yield null.
        runCatching {
            Db.http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@use null
                val obj = AppJson.parse(r.body?.string().orEmpty())
                // signedURL is prefixed with Db.base plus /storage/v1, and a missing field gives
                // null.
                obj.str("signedURL")?.let { Db.base + "/storage/v1" + it }
            }
        }.getOrNull()
    }
