package company.thetool.everything.data

import android.util.Base64
import android.webkit.CookieManager
import company.thetool.everything.auth.Auth
import company.thetool.everything.jsonOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The web app's session, shared with the app's own sign-in: the Supabase auth cookie
 * (`sb-<project>-auth-token`, `base64-` + the session JSON) that the embedded web pages and the
 * cookie-only API routes read.
 */
object WebSession {
    private const val SITE = "https://app.sample.example"
    private const val COOKIE = "sb-auth-backend-auth-token"

    /** `Cookie` header value carrying the current session; null when signed out. */
    suspend fun header(): String? {
        val token = Auth.accessToken() ?: return null
        val s = Auth.session.value ?: return null
        val session = jsonOf(
            "access_token" to token,
            "refresh_token" to s.refreshToken,
            "expires_at" to s.expiresAt,
            "expires_in" to (s.expiresAt - System.currentTimeMillis() / 1000).coerceAtLeast(0),
            "token_type" to "bearer",
            "user" to mapOf("id" to s.userId, "email" to s.email),
        )
        val encoded = Base64.encodeToString(
            session.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        return "$COOKIE=base64-$encoded"
    }

    /** Puts the session cookie into the WebView cookie store before a web page loads. */
    suspend fun prepareWebView() {
        val cookie = header() ?: return
        withContext(Dispatchers.Main) {
            CookieManager.getInstance().apply {
                setCookie(SITE, "$cookie; Path=/; Secure")
                flush()
            }
        }
    }

    /** Forgets the web session (on sign-out or a change of account). */
    fun clear() {
        CookieManager.getInstance().apply {
            setCookie(SITE, "$COOKIE=; Max-Age=0; Path=/")
            flush()
        }
    }
}
