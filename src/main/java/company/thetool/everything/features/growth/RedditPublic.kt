/*
 * Fetches a Reddit URL on the IO dispatcher and returns a result object, turning bad URLs, HTTP
 * errors, non-JSON bodies and exceptions into ok=false rather than throwing.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.linkedin.LinkedInJs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Fetches Reddit's public, read-only `.json` listings from the device.
 */
internal object RedditPublic {

    // For each call: { ok: true, body } or { ok: false, status?, error }.
    suspend fun fetchJson(url: String): JSONObject = withContext(Dispatchers.IO) {
        if (!url.startsWith("https://www.reddit.com/")) return@withContext LinkedInJs.obj("ok" to false, "error" to "Invalid URL")
        val req = Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Mobile Safari/537.36")
            .header("Accept", "application/json").build()
        runCatching {
            // use closes the response on every exit path, and a non-2xx code returns its status.
            http.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return@use LinkedInJs.obj("ok" to false, "status" to res.code, "error" to "reddit ${res.code}")
                // A missing body becomes an empty string, which fails to parse and gives the
                // non-JSON error.
                val parsed = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull()
                    ?: return@use LinkedInJs.obj("ok" to false, "error" to "reddit returned non-JSON")
                LinkedInJs.obj("ok" to true, "body" to parsed)
            }
        }.getOrElse { e -> LinkedInJs.obj("ok" to false, "error" to (e.message ?: "reddit request failed")) }
    }

    // 15-second connect and read timeouts.
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
