package company.thetool.everything.linkedin

import android.webkit.CookieManager
import company.thetool.everything.EverythingApp

/**
 * The phone's LinkedIn cookie jar: the Cookie header captured from the sign-in WebView, kept in
 * secure storage and updated from every response's `Set-Cookie`.
 */
object LinkedInCookies {

    private const val JAR = "linkedin.cookie_header"
    private const val SITE = "https://www.linkedin.com"

    /** The stored `name=value; ...` Cookie header, or null when none is held. */
    fun header(): String? = EverythingApp.secure.getString(JAR, null)?.takeIf { it.isNotEmpty() }

    /** The li_at session token, or null when this phone holds no LinkedIn session. */
    fun liAt(): String? = header()?.let { LinkedInProxy.cookieValue("li_at", it) }

    /** Stores what the sign-in WebView holds for linkedin.com; true once it carries li_at. */
    fun captureFromWebView(): Boolean {
        val header = CookieManager.getInstance().getCookie(SITE) ?: return false
        if (LinkedInProxy.cookieValue("li_at", header) == null) return false
        save(LinkedInProxy.oneOfEach(header))
        return true
    }

    /**
     * Applies the `Set-Cookie` lines of a response from [url] to the stored jar ([sent] is the
     * header the request carried). A cookie set empty, to "delete me", or already expired is
     * removed. Nothing is stored while the phone holds no session.
     */
    @Suppress("UNUSED_PARAMETER")
    fun absorb(url: String, setCookies: List<String>, sent: String) {
        val current = header() ?: return
        val jar = LinkedHashMap<String, String>()
        for (part in current.split(";")) {
            val p = part.trim()
            val eq = p.indexOf('=')
            if (eq > 0) jar[p.substring(0, eq)] = p.substring(eq + 1)
        }
        for (raw in setCookies) {
            val pair = raw.substringBefore(';').trim()
            val eq = pair.indexOf('=')
            if (eq <= 0) continue
            val name = pair.substring(0, eq)
            val value = pair.substring(eq + 1)
            val attrs = raw.substringAfter(';', "").lowercase()
            val gone = value.isEmpty() || value.removeSurrounding("\"") == "delete me" ||
                Regex("max-age=(0|-\\d+)\\b").containsMatchIn(attrs) || attrs.contains("expires=thu, 01 jan 1970")
            if (gone) jar.remove(name) else jar[name] = value
        }
        save(jar.entries.joinToString("; ") { "${it.key}=${it.value}" })
    }

    /** Forgets the session here and in the WebView's cookie store. */
    fun clear() {
        EverythingApp.secure.edit().remove(JAR).apply()
        val cm = CookieManager.getInstance()
        cm.getCookie(SITE)
            ?.split(";")
            ?.map { it.trim().substringBefore("=") }
            ?.filter { it.isNotEmpty() }
            ?.forEach { name -> cm.setCookie(SITE, "$name=; Max-Age=0; Domain=.linkedin.com; Path=/") }
        cm.flush()
    }

    private fun save(header: String) {
        EverythingApp.secure.edit().putString(JAR, header).apply()
    }
}
