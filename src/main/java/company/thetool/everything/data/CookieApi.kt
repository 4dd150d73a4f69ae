package company.thetool.everything.data

import company.thetool.everything.api.Api
import kotlin.text.Regex

/** Cookie-only endpoints: requests to these paths authenticate with the web
 *  session header rather than the usual auth token. */
object CookieApi {

    /** Cookie-only endpoint prefixes; a path matches the prefix itself or
     *  anything below it. */
    val prefixes: List<String> = listOf(
        "/api/messaging/apps",
        "/api/vault",
        "/api/imessage/pair",
        "/api/share/secret",
    )

    /**
     * Anchored to the whole path with exactly one id segment, e.g. "/api/plans/42/send-invite".
     */
    private val patterns: List<Regex> = listOf(
        // Share endpoints of docs, videos and plans.
        Regex("^/api/(docs|videos|plans)/[^/]+/share$"),
        // Plan invites-by-email.
        Regex("^/api/plans/[^/]+/(invite-by-email|send-invite)$"),
    )

    fun isCookieOnly(path: String): Boolean {
        // The query string is dropped first, so "/api/vault?x=1" still matches.
        val p = path.substringBefore('?')
        // Matching "$it/" rather than a bare prefix keeps "/api/vaultx" from matching
        // "/api/vault".
        if (prefixes.any { p == it || p.startsWith("$it/") }) return true
        return patterns.any { it.containsMatchIn(p) }
    }

    /** Web session header for a cookie-only path; fails with 401 when not
     *  signed in. */
    suspend fun header(): String =
        WebSession.header() ?: throw Api.Failure(401, "Not signed in")
}
