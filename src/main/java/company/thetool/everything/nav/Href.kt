/*
 * Splits a link string into a path with a leading slash, a decoded query map and an optional
 * fragment, and rebuilds the string with the query re-encoded. parse trims the input, removes a
 * leading http or https scheme and host matched by the navhost.example pattern, then splits on '#'
 * before '?'.
 */
package company.thetool.everything.nav

import android.net.Uri

/**
 * Parsed object path:
 * `https://<host>/<thing>/<id>?<query>#<fragment>`.
 * The host is optional (strip it when present).
 * Query keys and values are URL-encoded.
 */
data class Href(
    val path: String,
    val query: Map<String, String> = emptyMap(),
    val fragment: String? = null,
) {
    /**
     * Empty segments from leading, trailing or doubled slashes are dropped, so "/a//b/" gives [a,
     * b].
     */
    val parts: List<String> get() = path.split('/').filter { it.isNotEmpty() }
    val first: String? get() = parts.firstOrNull()
    fun param(name: String): String? = query[name]

    override fun toString(): String {
        val sb = StringBuilder(path)
        if (query.isNotEmpty()) {
            sb.append('?').append(
                query.entries.joinToString("&") { "${Uri.encode(it.key)}=${Uri.encode(it.value)}" },
            )
        }
        if (fragment != null) sb.append('#').append(fragment)
        return sb.toString()
    }

    companion object {
        /** The href carried, encoded, in a "page/{href}" route argument (Navigation hands it on decoded); a missing one reads "/". */
        fun decode(arg: String?): String = arg ?: "/"

        fun parse(raw: String): Href {
            val r = Regex("""^https?://[^/]*navhost\.example""").find(raw.trim())
            val s = if (r != null) raw.trim().removeRange(r.range) else raw.trim()
            val stripped = s.ifEmpty { "/" }
            val fragment = stripped.substringAfter('#', "").ifEmpty { null }
            val withoutFrag = stripped.substringBefore('#')
            // An empty path becomes "/" and a missing leading slash is added, so "inbox?x=1" gives
            // "/inbox".
            val path = withoutFrag.substringBefore('?').ifEmpty { "/" }
                .let { if (it.startsWith("/")) it else "/$it" }
            val queryStr = withoutFrag.substringAfter('?', "")
            val query = if (queryStr.isEmpty()) emptyMap() else
                queryStr.split('&').filter { it.isNotEmpty() }.associate {
                    // A pair without '=' maps to an empty value, and a repeated key keeps its last
                    // value.
                    Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=', "").replace('+', ' '))
                }
            return Href(path, query, fragment)
        }
    }
}
