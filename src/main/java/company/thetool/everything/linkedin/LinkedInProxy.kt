package company.thetool.everything.linkedin

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Performs a LinkedIn request with the user's session.
 */
object LinkedInProxy {
    const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Mobile Safari/537.36"

    data class ProxyRequest(
        val url: String,
        val method: String,
        val body: String?,
        val liAt: String,
        val csrfToken: String,
        val contentType: String?,
        val headers: Map<String, String> = emptyMap(),
        /** Pre-serialised `key=value; key2=value2` Cookie header. When present it is
         *  used (de-duplicated) in place of the bare li_at/JSESSIONID pair. */
        val cookieHeader: String? = null,
        /** Raw bytes for a binary body. When non-null it is sent as-is with a
         *  [contentType] Content-Type; when null the [body] string is sent as text. */
        val binaryBody: ByteArray? = null,
    )

    data class Response(val ok: Boolean, val status: Int, val data: String)

    /** Default headers that per-request headers may override or drop. */
    val droppableDefaults = mapOf(
        "Accept-Language" to "en-US,en;q=0.9",
        "X-Li-Lang" to "en_US",
    )

    /** Bare client: no cookie jar — we set headers manually for exact control. */
    private val http = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .addNetworkInterceptor(Interceptor { chain ->
            val r = chain.request()
            val sameSite = r.url.isHttps &&
                (r.url.host == "www.linkedin.com" || r.url.host.endsWith(".linkedin.com"))
            chain.proceed(
                if (sameSite) r
                else r.newBuilder().removeHeader("Cookie").removeHeader("csrf-token").build()
            )
        })
        .build()

    fun errorJson(message: String): String = JSONObject().put("error", message).toString()

    suspend fun execute(req: ProxyRequest): Response = withContext(Dispatchers.IO) {
        val url = req.url.toHttpUrlOrNull()
        /**
         * Only https is accepted. The suffix check takes in www and other subdomains but rejects
         * hosts like "evillinkedin.com".
         */
        if (url == null || url.scheme != "https" ||
            (url.host != "www.linkedin.com" && !url.host.endsWith(".linkedin.com"))
        ) {
            return@withContext Response(false, 0, errorJson("Invalid LinkedIn URL"))
        }

        val cookie = oneOfEach(req.cookieHeader ?: "li_at=${req.liAt}; JSESSIONID=\"${req.csrfToken}\"")
        /**
         * The csrf-token must match the JSESSIONID actually sent, with its quotes stripped. The
         * caller's token is used only when the cookie has none.
         */
        val jsessionId = jsessionId(cookie) ?: req.csrfToken

        val headers = linkedMapOf(
            "X-Restli-Protocol-Version" to "2.0.0",
            "Referer" to "https://www.linkedin.com/",
            "User-Agent" to USER_AGENT,
            "Accept" to "application/vnd.linkedin.normalized+json+2.1",
            "csrf-token" to jsessionId,
            "Cookie" to cookie,
        )
        if (req.method != "GET") headers["Origin"] = "https://www.linkedin.com"
        /**
         * The defaults are added last so the caller loop below can replace or drop them.
         */
        headers.putAll(droppableDefaults)
        // Per-request caller headers win over the defaults above; an empty value drops the header.
        req.headers.forEach { (name, value) ->
            headers.keys.firstOrNull { it.equals(name, ignoreCase = true) }?.let { headers.remove(it) }
            if (value != "") headers[name] = value
        }

        val contentType = req.contentType
            ?: if (req.method == "POST") "text/plain;charset=UTF-8" else "application/json; charset=UTF-8"

        val rb = Request.Builder().url(url)
        headers.forEach { (k, v) -> rb.header(k, v) }
        val body = when {
            req.method == "GET" -> null
            req.binaryBody != null ->
                req.binaryBody.toRequestBody(contentType.toMediaTypeOrNull())
            else -> (req.body ?: "").toRequestBody(contentType.toMediaTypeOrNull())
        }
        rb.method(req.method, body)
        /**
         * Only a GET has no body here, so its Content-Type goes on as a plain header.
         */
        if (body == null) rb.header("Content-Type", contentType)

        return@withContext try {
            http.newCall(rb.build()).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Absorb any Set-Cookie from the response into the shared cookie jar.
                val setCookies = resp.headers("Set-Cookie")
                if (setCookies.isNotEmpty()) {
                    LinkedInCookies.absorb(url.toString(), setCookies, cookie)
                }
                Response(resp.isSuccessful, resp.code, text)
            }
        } catch (t: Exception) {
            Response(false, 0, errorJson(t.message ?: "Network error"))
        }
    }

    /**
     * One throwaway session handshake: a GET to /feed/ with only li_at sent.
     * Any Set-Cookie in the response is absorbed into the shared
     * [LinkedInCookies] jar.
     * Returns the session's JSESSIONID for use as the CSRF token.
     */
    suspend fun freshSession(liAt: String): String = withContext(Dispatchers.IO) {
        val feedUrl = "https://www.linkedin.com/feed/"
        val cookie = "li_at=$liAt"
        val request = Request.Builder().url(feedUrl)
            .header("User-Agent", USER_AGENT)
            .header("Cookie", cookie)
            .get()
            .build()
        http.newCall(request).execute().use { resp ->
            val setCookies = resp.headers("Set-Cookie")
            if (setCookies.isNotEmpty()) {
                LinkedInCookies.absorb(feedUrl, setCookies, cookie)
            }
            // Attributes after ';' are cut before the lookup. The result is "" when no Set-Cookie
            // carries a JSESSIONID. Network errors propagate, unlike in execute.
            setCookies.firstNotNullOfOrNull { jsessionId(it.substringBefore(';')) } ?: ""
        }
    }

    // --- cookie helpers ---

    /** Keep the LAST occurrence of each cookie, preserving original order. */
    fun oneOfEach(header: String): String {
        val last = LinkedHashMap<String, String>()
        header.split(";").forEach { part ->
            val p = part.trim()
            val eq = p.indexOf('=')
            // Re-putting an existing key keeps its first position but takes the later value, so
            // "a=1; b=2; a=3" becomes "a=3; b=2". Parts with no '=' or an empty name are dropped.
            if (eq > 0) last[p.substring(0, eq)] = p.substring(eq + 1)
        }
        return last.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Matching on "name=" keeps "JSESSIONIDX" from matching "JSESSIONID". An empty value gives
     * null.
     */
    fun cookieValue(name: String, header: String): String? =
        header.split(";").map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }
            ?.substring(name.length + 1)
            ?.ifEmpty { null }

    fun jsessionId(header: String): String? =
        cookieValue("JSESSIONID", header)?.removeSurrounding("\"")?.ifEmpty { null }
}
