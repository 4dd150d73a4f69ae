package company.thetool.everything.features.social

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Pure request-planning / parsing for the cookie-session Reddit backend: read paths hit the site's
 * `.json` listings, write paths are form POSTs to `/api/...`.
 *
 * This object holds only the testable math: URLs/headers/forms, modhash + identity helpers, and
 * response interpretation. It decides *what* to send and reads *what came back*.
 */
object RedditWeb {

    // ── reads (GET) ────────────────────────────────────────────────────────────────────────────

    /** Site origin; [isAllowedUrl] admits only URLs under it. */
    const val ORIGIN = "https://www.reddit.com"

    /** Identity endpoint whose body feeds [modhash], [username] and [iconUrl]. */
    const val ME_URL = "$ORIGIN/api/me.json"

    fun isAllowedUrl(url: String): Boolean = url.startsWith("$ORIGIN/")

    /**
     * Headers for a same-origin `application/json` GET; [cookieHeader], when set, is sent as the
     * `Cookie` header.
     */
    fun jsonGet(url: String, cookieHeader: String?): Request {
        val headers = mutableMapOf(
            "Accept" to "application/json",
            "Accept-Language" to "en-US,en;q=0.9",
            "Referer" to "$ORIGIN/",
        )
        // A null or empty cookie leaves the Cookie header out entirely rather than sending it
        // blank.
        if (!cookieHeader.isNullOrEmpty()) headers["Cookie"] = cookieHeader
        return Request(url = url, headers = headers)
    }

    // ── writes (form POST) ──────────────────────────────────────────────────────────────────────

    /** Modhash from a `GET /api/me.json` body — the CSRF token the writes echo back (`data.modhash`). */
    fun modhash(me: Any?): String? =
        ((me as? JSONObject)?.optJSONObject("data"))
            ?.optString("modhash")?.takeIf { it.isNotEmpty() }

    /** Authenticated username from `/api/me.json` (`data.name`), trimmed. */
    fun username(me: Any?): String? =
        ((me as? JSONObject)?.optJSONObject("data"))
            ?.optString("name")?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A logo URL for the account from `/api/me.json` (`data.icon_img`), falling back to
     * `data.snoovatar_img`. Returns null when neither is set.
     *
     * Reddit HTML-escapes image URLs in these JSON fields (an `&` in the query arrives as `&amp;`),
     * so this unescapes `&amp;` back to `&`.
     */
    fun iconUrl(me: Any?): String? {
        val data = (me as? JSONObject)?.optJSONObject("data") ?: return null
        // An empty icon_img falls back to snoovatar_img. If both are empty, the result is null.
        val raw = data.optString("icon_img").ifEmpty { data.optString("snoovatar_img") }
            .takeIf { it.isNotEmpty() } ?: return null
        // Only &amp; is unescaped. Other HTML entities pass through unchanged.
        return raw.replace("&amp;", "&")
    }

    /** application/x-www-form-urlencoded encoding of the write fields. */
    fun formEncode(pairs: List<Pair<String, String>>): String =
        pairs.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }

    /**
     * A form-encoded same-origin POST to a `/api/...` write endpoint. Always threads `api_type=json`
     * (the structured response the outcome parser reads), the modhash as both the `uh` field and the
     * `X-Modhash` header, plus `Origin`/`Referer` headers.
     */
    fun formPost(path: String, fields: List<Pair<String, String>>, modhash: String, cookieHeader: String?): Request {
        val headers = mutableMapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json",
            "X-Modhash" to modhash,
            "Origin" to ORIGIN,
            "Referer" to "$ORIGIN/",
        )
        if (!cookieHeader.isNullOrEmpty()) headers["Cookie"] = cookieHeader
        // api_type and uh are appended after the caller's fields, so every write body carries the
        // modhash as uh.
        val body = formEncode(fields + listOf("api_type" to "json", "uh" to modhash))
        return Request(url = "$ORIGIN$path", method = "POST", headers = headers, body = body)
    }

    /**
     * Which `/api/...` form endpoint + fields a structured write [action] maps to, or the reason it
     * can't run here. Pure.
     * Note reddit names the comment/edit target `thing_id` but the delete/vote target `id`.
     */
    fun writePlan(action: String, args: Map<String, Any?>): Pair<Pair<String, List<Pair<String, String>>>?, String?> {
        // Empty strings count as absent, numbers are stringified (5 gives "5"), and any other type
        // such as Boolean or List is treated as missing.
        fun str(key: String) = args[key]?.let { v -> if (v is String) v.takeIf { it.isNotEmpty() } else if (v is Number) v.toString() else null }
        return when (action) {
            "pm_reply", "comment" -> {
                val id = str("thingId"); val text = str("text")
                if (id != null && text != null) "/api/comment" to listOf("thing_id" to id, "text" to text) to null
                else null to "missing thingId or text"
            }
            "delete" -> str("thingId")?.let { ("/api/del" to listOf("id" to it)) to null } ?: (null to "missing thingId")
            "edit" -> {
                val id = str("thingId"); val text = str("text")
                if (id != null && text != null) "/api/editusertext" to listOf("thing_id" to id, "text" to text) to null
                else null to "missing thingId or text"
            }
            "vote" -> {
                // This return exits writePlan itself, not only the when branch.
                val id = str("thingId") ?: return null to "missing thingId"
                // Anything but 1 or -1 becomes 0, including a missing or non-numeric dir.
                // Fractions truncate first, so 1.7 becomes 1 and 0.5 becomes 0.
                val dir = (args["dir"] as? Number)?.toInt().takeIf { it == 1 || it == -1 } ?: 0
                "/api/vote" to listOf("id" to id, "dir" to dir.toString()) to null
            }
            "subscribe" -> {
                val sr = str("subreddit") ?: return null to "missing subreddit"
                // Only a literal Boolean false unsubscribes. A missing value or the string "false"
                // still subscribes.
                val action = if (args["subscribe"] == false) "unsub" else "sub"
                "/api/subscribe" to listOf("action" to action, "sr_name" to sr) to null
            }
            "compose" -> {
                val to = str("to"); val text = str("text")
                if (to != null && text != null) "/api/compose" to listOf(
                    "to" to to, "subject" to (str("subject") ?: "Hello"), "text" to text
                ) to null
                else null to "missing to or text"
            }
            "read_message" -> {
                // Reddit takes a comma-joined fullname list in `id`. Accept a single string or a list.
                val ids = (args["thingIds"] as? List<*>)?.joinToString(",") ?: str("thingIds")
                // An empty list joins to "", which is rejected the same way as a missing value.
                if (!ids.isNullOrEmpty()) "/api/read_message" to listOf("id" to ids) to null
                else null to "missing thingIds"
            }
            "submit" -> {
                val sr = str("subreddit"); val title = str("title")
                // With neither url nor text set, this builds a self post with an empty body.
                if (sr == null || title == null) null to "missing subreddit or title"
                else if (str("url") != null && str("text") != null) null to "pass either text or url, not both"
                else if (str("url") != null) "/api/submit" to listOf(
                    "sr" to sr, "title" to title, "kind" to "link", "url" to str("url")!!, "resubmit" to "true"
                ) to null
                else "/api/submit" to listOf(
                    "sr" to sr, "title" to title, "kind" to "self", "text" to (str("text") ?: ""), "resubmit" to "true"
                ) to null
            }
            else -> null to "Unsupported reddit write: $action"
        }
    }

    /** Inbox and sent-message `.json` listing URLs. */
    fun messagesUrl(limit: Int = 100) = "$ORIGIN/message/messages.json?limit=$limit&raw_json=1"
    fun sentUrl(limit: Int = 100) = "$ORIGIN/message/sent.json?limit=$limit&raw_json=1"

    /** Outcome of a write, parsed from the structured `{json:{errors,data}}` response. */
    sealed class FormOutcome {
        /** Success — the created thing's fullname and permalink/url, either nullable. */
        data class Ok(val thingId: String?, val url: String?) : FormOutcome()

        /** Session or modhash rejected (`USER_REQUIRED` / `INVALID_MODHASH`). */
        data object StaleModhash : FormOutcome()

        /** Any other reddit error, carrying reddit's own message. */
        data class Failed(val message: String) : FormOutcome()
    }

    /**
     * Interpret a write response. The verdict lives in `json.errors` (an array of
     * `[code, message, field]` triples). `USER_REQUIRED` / `INVALID_MODHASH` mean the session/modhash
     * expired ([FormOutcome.StaleModhash]); any other error becomes [FormOutcome.Failed] with reddit's
     * own message. Without an error the write is a success, and the new thing's identity is lifted
     * from `json.data` (`things[0]`/`data.name`, or `data.url`). An unparseable body counts as a
     * success with no identity.
     */
    fun formOutcome(text: String): FormOutcome {
        // A body that fails to parse, or parses to an array or scalar, returns Ok(null, null), so
        // a non-JSON reply is treated as success.
        val body = runCatching { JSONTokener(text).nextValue() }.getOrNull() as? JSONObject
            ?: return FormOutcome.Ok(null, null)
        val json = body.optJSONObject("json")
        val errors = json?.optJSONArray("errors")
        // Only the first error triple is read; later ones are ignored. An empty errors array
        // yields null here and falls through to success.
        val firstError = errors?.optJSONArray(0)
        if (firstError != null) {
            // optString returns "" for a missing slot; ifEmpty turns that into null so the message
            // fallback below works.
            val code = firstError.optString(0).ifEmpty { null }
            val message = firstError.optString(1).ifEmpty { null }
            if (code == "USER_REQUIRED" || code == "INVALID_MODHASH") return FormOutcome.StaleModhash
            // The message prefers reddit's text, then the bare code, then a fixed string.
            return FormOutcome.Failed(message ?: code ?: "reddit rejected the request")
        }
        val data = json?.optJSONObject("data")
        // A name from things[0].data wins over data.name.
        val thing = data?.optJSONArray("things")?.optJSONObject(0)?.optJSONObject("data")
        val id = (thing?.optString("name")?.takeIf { it.isNotEmpty() }
            ?: data?.optString("name")?.takeIf { it.isNotEmpty() })
        // permalink is a site path and gets ORIGIN prepended; data.url is used exactly as sent.
        val url = (thing?.optString("permalink")?.takeIf { it.isNotEmpty() }?.let { "$ORIGIN$it" }
            ?: data?.optString("url")?.takeIf { it.isNotEmpty() })
        return FormOutcome.Ok(id, url)
    }

    /** A fully-planned request: what to send, where, with which headers/body. */
    data class Request(
        val url: String,
        val method: String = "GET",
        val headers: Map<String, String> = emptyMap(),
        val body: String? = null, // form-encoded write body; null for reads
    )
}
