package company.thetool.everything.api

import android.util.Log
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.CookieApi
import company.thetool.everything.data.str
import company.thetool.everything.parseJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The product's HTTP API at `https://api.example`. Requests carry the Supabase access token as
 * `Authorization: Bearer`, except the cookie-only routes ([CookieApi]), which carry the web
 * session cookie. Bodies are JSON both ways; any non-2xx answer throws a [Failure] with the
 * server's `error` (or `message`).
 */
object Api {
    private const val BASE = "https://api.example"
    private val jsonType = "application/json".toMediaType()

    val http: OkHttpClient = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    /** An API error: the HTTP status (0 when the server could not be reached) and its message. */
    class Failure(val status: Int, message: String) : Exception(message)

    /** GET as JSON. [auth] sends the user's token, [fresh] bypasses caches, [workspace] scopes
     *  the request to the current workspace; with [nullOn404] a 404 answers JSON null.
     *  [reportOutage]: a call whose caller swallows failures still logs the API being unreachable
     *  or failing (status 0 or 5xx). [issued]: the answer must be newly issued, not cached (as [fresh]). */
    suspend fun getJson(
        path: String,
        auth: Boolean = true,
        fresh: Boolean = false,
        workspace: Boolean = false,
        nullOn404: Boolean = false,
        reportOutage: Boolean = false,
        issued: Boolean = false,
    ): JsonElement = try {
        json(send("GET", path, null, auth, fresh || issued, workspace))
    } catch (e: Failure) {
        if (reportOutage && (e.status == 0 || e.status >= 500)) Log.w("Api", "API outage on $path: ${e.status} ${e.message}")
        if (nullOn404 && e.status == 404) JsonNull else throw e
    }

    /** GET as JSON, or null on any failure. */
    suspend fun getOrNull(path: String): JsonElement? = runCatching { getJson(path) }.getOrNull()

    suspend fun postJson(path: String, body: Any? = null, timeoutSec: Long? = null): JsonElement =
        json(send("POST", path, encode(body), timeoutSec = timeoutSec))

    suspend fun patchJson(path: String, body: Any? = null): JsonElement = json(send("PATCH", path, encode(body)))

    suspend fun putJson(path: String, body: Any? = null): JsonElement = json(send("PUT", path, encode(body)))

    suspend fun deleteJson(path: String, body: Any? = null): JsonElement = json(send("DELETE", path, encode(body)))

    /** POST answering with org.json ([org.json.JSONObject] / [org.json.JSONArray]); [body] may be one of those. */
    suspend fun post(path: String, body: Any? = null): Any? = parseJson(send("POST", path, encode(body)).decodeToString())

    /** Any method with a raw JSON text body; the response body as text. */
    suspend fun raw(method: String, path: String, json: String? = null, workspace: Boolean = false): String =
        send(method, path, json?.toRequestBody(jsonType), workspace = workspace).decodeToString()

    /** GET as raw bytes (files). */
    suspend fun bytes(path: String): ByteArray = send("GET", path, null)

    private fun encode(body: Any?): RequestBody? = body?.let { AppJson.encodeAny(it).toString().toRequestBody(jsonType) }

    private fun json(bytes: ByteArray): JsonElement =
        runCatching { AppJson.parse(bytes.decodeToString()) }.getOrDefault(JsonNull)

    private suspend fun send(
        method: String,
        path: String,
        body: RequestBody?,
        auth: Boolean = true,
        fresh: Boolean = false,
        workspace: Boolean = false,
        timeoutSec: Long? = null,
    ): ByteArray {
        val cookie = if (CookieApi.isCookieOnly(path)) CookieApi.header() else null
        val bearer = if (auth && cookie == null) Auth.accessToken() ?: throw Failure(401, "Signed out") else null
        val request = Request.Builder()
            .url(BASE + path)
            .header("Accept", "application/json")
            .apply {
                if (cookie != null) header("Cookie", cookie)
                if (bearer != null) header("Authorization", "Bearer $bearer")
                if (fresh) header("Cache-Control", "no-cache")
                if (workspace) AppSession.workspaceId?.let { header("X-Workspace-Id", it) }
            }
            // OkHttp needs a body for POST, PUT and PATCH.
            .method(method, body ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(jsonType))
            .build()
        val client = if (timeoutSec == null) http else http.newBuilder().callTimeout(timeoutSec, TimeUnit.SECONDS).build()
        return withContext(Dispatchers.IO) {
            val (status, bytes) = try {
                client.newCall(request).execute().use { it.code to (it.body?.bytes() ?: ByteArray(0)) }
            } catch (e: Exception) {
                throw Failure(0, e.message ?: "Network error")
            }
            if (status !in 200..299) {
                val err = runCatching { AppJson.parse(bytes.decodeToString()) }.getOrDefault(JsonNull)
                throw Failure(status, err.str("error") ?: err.str("message") ?: "Request failed ($status)")
            }
            bytes
        }
    }
}
