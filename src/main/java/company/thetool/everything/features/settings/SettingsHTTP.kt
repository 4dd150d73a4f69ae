package company.thetool.everything.features.settings

import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.CookieApi
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * Raw, untyped HTTP access for the settings pages.
 *
 *  - **Cookie-only** routes go over the stored session cookie via [CookieApi].
 *  - Everything else goes `Authorization: Bearer` with an access token from [Auth].
 *
 * Every non-2xx maps to a [Failure] carrying the server's `error` (or `message`).
 */
object SettingsHTTP {
    private val JSON = "application/json".toMediaType()

    class Failure(val status: Int, message: String) : Exception(message)

    // GET/POST/PATCH/PUT/DELETE — JSON in, JSON out.

    suspend fun get(path: String): SJ = send("GET", path)
    /** GET that returns null on any failure. */
    suspend fun tryGet(path: String): SJ? = runCatching { send("GET", path) }.getOrNull()

    suspend fun post(path: String, body: Map<String, Any?>? = emptyMap()): SJ = send("POST", path, body)
    suspend fun patch(path: String, body: Map<String, Any?>): SJ = send("PATCH", path, body)
    suspend fun put(path: String, body: Map<String, Any?>): SJ = send("PUT", path, body)
    suspend fun delete(path: String, body: Map<String, Any?>? = null): SJ = send("DELETE", path, body)

    /**
     * Send a request but return the status code (0 on network failure / unparsable body)
     * instead of throwing.
     */
    suspend fun probe(method: String = "GET", path: String, body: Map<String, Any?>? = null): Pair<Int, SJ> {
        val raw = try {
            raw(method, path, body?.let { AppJson.encodeAny(it).toString().toRequestBody(JSON) })
        } catch (e: Exception) {
            // This also catches the "Signed out" Failure from raw, so probe reports 0 rather than
            // 401.
            return 0 to SJ.NULL
        }
        return try {
            // Non-2xx statuses come back as-is with their parsed body. A body that fails to parse
            // gives 0 even though the status is known.
            raw.second to SJ.parse(raw.first)
        } catch (e: Exception) {
            0 to SJ.NULL
        }
    }

    suspend fun send(method: String, path: String, body: Map<String, Any?>? = null): SJ {
        val requestBody = body?.let { AppJson.encodeAny(it).toString().toRequestBody(JSON) }
        val r = raw(method, path, requestBody)
        return check(r.first, r.second)
    }

    /** The raw bytes at [path] (a PDF, an image), with the same auth as [send]. */
    suspend fun bytes(path: String): ByteArray {
        val (body, code) = raw("GET", path, null, accept = null, cookieRoutes = false) { it?.bytes() ?: ByteArray(0) }
        if (code !in 200..299) throw Failure(code, "Something went wrong ($code).")
        return body
    }

    /** Multipart upload. `fields` are text parts alongside the one file part. */
    suspend fun upload(
        path: String,
        file: ByteArray,
        filename: String,
        mimeType: String,
        field: String = "file",
        fields: Map<String, String> = emptyMap(),
        method: String = "POST",
    ): SJ {
        // Text fields are added before the file part, so they come first in the form.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            for ((k, v) in fields) addFormDataPart(k, v)
            addFormDataPart(field, filename, file.toRequestBody(mimeType.toMediaType()))
        }.build()
        val r = raw(method, path, multipart)
        return check(r.first, r.second)
    }

    private fun check(body: String, status: Int): SJ {
        val json = SJ.parse(body)
        if (status !in 200..299) {
            // With neither key present, a 503 reads "Something went wrong (503)."
            val msg = json["error"].text ?: json["message"].text ?: "Something went wrong ($status)."
            throw Failure(status, msg)
        }
        return json
    }

    /** The single transport: routes cookie-only vs bearer, sends, and returns (body, status). */
    private suspend fun raw(method: String, path: String, body: RequestBody?): Pair<String, Int> =
        raw(method, path, body, "application/json", cookieRoutes = true) { it?.string().orEmpty() }

    /** [accept] goes out when given; without [cookieRoutes] (bytes) every route takes the bearer token. */
    private suspend fun <T> raw(
        method: String, path: String, body: RequestBody?, accept: String?, cookieRoutes: Boolean, read: (ResponseBody?) -> T,
    ): Pair<T, Int> {
        // Pick the auth scheme up front: session cookie for cookie-only routes, bearer token otherwise.
        val cookie = if (cookieRoutes && CookieApi.isCookieOnly(path)) CookieApi.header() else null
        // This also runs when a cookie-only route yields no cookie header. With no token it throws
        // 401 before any network call.
        val bearer = if (cookie == null) Auth.accessToken() ?: throw Failure(401, "Signed out") else null
        return withContext(Dispatchers.IO) {
            // OkHttp rejects a GET with a body and a POST, PUT or PATCH without one. So a missing
            // body stays null for GET and DELETE and becomes "{}" for the rest.
            val req = Request.Builder()
                .url("https://api.example$path")
                .apply {
                    if (accept != null) header("Accept", accept)
                    if (cookie != null) header("Cookie", cookie)
                    else header("Authorization", "Bearer $bearer")
                }
                .method(method, body ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(JSON))
                .build()
            try {
                // `use` closes the response. A missing body becomes "" (or no bytes) before parsing.
                Api.http.newCall(req).execute().use { read(it.body) to it.code }
            } catch (e: Exception) {
                // Status 0 marks "no response", separate from any HTTP code.
                throw Failure(0, "Couldn't reach Everything. Check your connection.")
            }
        }
    }

    /** URL-encode a single path segment / query value. */
    fun q(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
