package company.thetool.everything.features.social

import android.webkit.CookieManager
import company.thetool.everything.EverythingApp

/**
 * Holds the Reddit cookie jar, captured from Android's [CookieManager] and kept in secure storage.
 */
object RedditCookies {

    private const val SESSION = "reddit.session"
    private const val JAR = "reddit.cookie_header"

    /** True if a reddit_session cookie has been captured. */
    val hasSession: Boolean
        get() = !EverythingApp.secure.getString(SESSION, null).isNullOrEmpty()

    fun header(): String? = EverythingApp.secure.getString(JAR, null)

    /** The reddit_session value and the full Cookie header the WebView holds for www.reddit.com. */
    fun webSession(): Pair<String, String>? {
        val header = CookieManager.getInstance().getCookie("https://www.reddit.com") ?: return null
        // An empty reddit_session value counts as no session. substringAfter takes the text after
        // the first "=", so values that contain "=" stay whole.
        val session = header.split(";").map { it.trim() }
            .firstOrNull { it.startsWith("reddit_session=") }
            ?.substringAfter("=")?.takeIf { it.isNotEmpty() } ?: return null
        return session to header
    }

    /** Persist whatever the login WebView has written, and return whether a session is now present. */
    fun captureFromWebView(): Boolean {
        // Without a session this returns before writing, so any stored values stay as they were.
        val (session, jar) = webSession() ?: return false
        EverythingApp.secure.edit()
            .putString(SESSION, session)
            .putString(JAR, jar)
            .apply()
        return true
    }

    /**
     * Feeds `Set-Cookie` headers into the cookie jar and re-captures the session; clears the
     * stored session if no reddit_session cookie remains.
     */
    fun absorb(setCookies: List<String>) {
        if (setCookies.isEmpty()) return
        val cm = CookieManager.getInstance()
        for (raw in setCookies) cm.setCookie("https://www.reddit.com", raw)
        // Flush the new cookies before they are read back below.
        cm.flush()
        captureFromWebView()
        // captureFromWebView never removes values, so a missing session is cleared here. The
        // stored cookie header is kept.
        if (webSession() == null) {
            EverythingApp.secure.edit().remove(SESSION).apply()
        }
    }

    fun disconnect() {
        EverythingApp.secure.edit().remove(SESSION).remove(JAR).apply()
        // Expire every cookie set for reddit.com.
        val cm = CookieManager.getInstance()
        // The header gives only name=value pairs, so each name is rewritten with Max-Age=0 to
        // expire it.
        cm.getCookie("https://www.reddit.com")
            ?.split(";")
            ?.map { it.trim().substringBefore("=") }
            ?.filter { it.isNotEmpty() }
            ?.forEach { name ->
                cm.setCookie("https://www.reddit.com", "$name=; Max-Age=0; Domain=.reddit.com; Path=/")
            }
        cm.flush()
    }
}
