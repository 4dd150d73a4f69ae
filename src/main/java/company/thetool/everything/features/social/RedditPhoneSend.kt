/*
 * Executes one prepared Reddit request on the shared OkHttp client and packs the response into a
 * RedditPhone.Reply. The call blocks, so RedditPhone.send runs it on Dispatchers.IO; any exception
 * becomes a reply with status 0.
 */
package company.thetool.everything.features.social

import android.webkit.WebSettings

import company.thetool.everything.EverythingApp

import kotlin.io.use

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal suspend fun sendRedditRequest(r: RedditWeb.Request): RedditPhone.Reply {
    val builder = Request.Builder().url(r.url)
    // Use the WebView's default User-Agent, falling back to a generic one.
    val ua = kotlin.runCatching {
        WebSettings.getDefaultUserAgent(EverythingApp.context)
    }.getOrDefault("Mozilla/5.0")
    builder.header("User-Agent", ua)
    // These headers are set after the User-Agent, so a User-Agent in r.headers replaces the
    // default.
    for ((k, v) in r.headers) builder.header(k, v)
    if (r.method == "POST") {
        // A null body is sent as an empty form body.
        val body = (r.body ?: "").toRequestBody("application/x-www-form-urlencoded".toMediaType())
        builder.post(body)
    } else {
        builder.get()
    }
    return try {
        RedditPhone.http.newCall(builder.build()).execute().use { resp ->
            // Store Set-Cookie headers, even on failed responses.
            RedditCookies.absorb(resp.headers("Set-Cookie"))
            val text = resp.body?.string().orEmpty()
            // Only an object or array counts as JSON; a bare value or a parse failure leaves json
            // null.
            val parsed = runCatching { JSONTokener(text).nextValue() }.getOrNull()
            RedditPhone.Reply(
                resp.isSuccessful, resp.code, text,
                parsed.takeIf { it is JSONObject || it is JSONArray },
                error = if (resp.isSuccessful) null else "reddit ${resp.code}",
            )
        }
    } catch (e: Exception) {
        RedditPhone.Reply(false, 0, "", null, e.message ?: "reddit request failed")
    }
}
