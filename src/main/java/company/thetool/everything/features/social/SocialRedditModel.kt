package company.thetool.everything.features.social

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/// Owns the Reddit feed state — the tracked subreddits from the API, the
/// loaded-so-far posts with their pagination cursor, the known-author merge,
/// and the rolling-load sequence token. Reddit fetches go through [RedditPhone].
class SocialRedditModel {

    /// Subreddits the user tracks, as stored on the server.
    var tracked by mutableStateOf<List<JsonObject>>(emptyList())
    var trackedLoaded by mutableStateOf(false)

    /// The loaded-so-far feed, one page per load.
    var posts by mutableStateOf<List<RedditListingPost>>(emptyList())
    var after by mutableStateOf<String?>(null)
    var loading by mutableStateOf(true)
    var loadingMore by mutableStateOf(false)
    private var seq = 0
    /// Known post authors, keyed by lowercased username.
    var known by mutableStateOf<Map<String, JsonObject>>(emptyMap())
    /// The last load failure, if any.
    var error by mutableStateOf<String?>(null)

    /// Client-side narrowing to a subset of the tracked subreddits.
    var selected by mutableStateOf<List<String>>(emptyList())

    /// The browse sort, used as the reddit.com URL path.
    var sort by mutableStateOf("hot")
    /// The submitted keyword search. Searching runs against reddit.com
    /// search.json across the chosen subreddits (scoped via restrict_sr).
    var query by mutableStateOf("")
    var submitted by mutableStateOf("")
    var searchSort by mutableStateOf("relevance")
    var searchTime by mutableStateOf("all")

    /// Subreddit names feeding the fan-out: the intersection of the tracked
    /// list and the picks, or every tracked subreddit when nothing is picked,
    /// capped at 25.
    val names: List<String>
        get() = tracked.mapNotNull { it.str("name") }.let { follow ->
            selected.filter { it in follow }.ifEmpty { follow }.take(25)
        }

    /// Non-default option count for the bar's badge — the client-side narrowing
    /// plus a non-"hot" browse sort (not counted while a search is submitted).
    val filterCount: Int
        get() = (if (selected.isNotEmpty()) 1 else 0) + (if (sort == "hot" || submitted.isNotEmpty()) 0 else 1)

    /// The stored artwork for a tracked subreddit, for the row icon.
    fun icon(sub: String): String? = tracked.firstOrNull { it.str("name") == sub }?.str("icon_url")

    suspend fun loadTracked() {
        runCatching { Api.getJson("/api/reddit/subreddits", auth = true) }.getOrNull()
            ?.let { tracked = it.arr("subreddits").objects() }
        // Set even when the request fails, leaving the previous tracked list in place.
        trackedLoaded = true
    }

    /// Load the first page — or, with [append], the next page — of posts on the
    /// phone. A response superseded by a newer load is dropped.
    suspend fun load(append: Boolean = false) {
        // With no subreddits to fetch, the feed is cleared and no request is made.
        if (names.isEmpty()) {
            posts = emptyList(); after = null; loading = false; return
        }
        // Taken before the fetch; only the load whose token still equals seq on return may apply
        // its result.
        val token = ++seq
        // A refresh with posts already on screen keeps them visible instead of showing the full
        // loading state.
        if (append) loadingMore = true else loading = posts.isEmpty()
        error = null
        // Subreddits are joined with an encoded "+" to form one multi-subreddit path, e.g. ["a",
        // "b_c"] gives "a%2Bb_c".
        val joined = names.joinToString("%2B") { Uri.encode(it, "_") }
        val q = submitted.trim()
        val base = if (q.isEmpty()) {
            // The top sort is limited to the past week.
            val topP = if (sort == "top") "&t=week" else ""
            "https://www.reddit.com/r/$joined/$sort.json?limit=25&raw_json=1$topP"
        } else {
            "https://www.reddit.com/r/$joined/search.json?q=${Uri.encode(q)}" +
                "&limit=25&sort=$searchSort&t=$searchTime&raw_json=1&include_over_18=off&restrict_sr=on"
        }
        // Next page continues from the stored cursor.
        val url = if (append && after != null) "$base&after=$after" else base

        val result = RedditPhone.fetchJson(url)
        // A newer load bumped seq while this fetch was in flight, so this response is stale and
        // must not touch state or flags.
        if (token != seq) return
        loading = false; loadingMore = false
        val data = (result.getOrNull() as? JSONObject)?.optJSONObject("data")
        if (data == null) {
            val message = result.exceptionOrNull()?.message
            // A 403 or a disconnected Reddit session is shown as a sign-in prompt rather than the
            // raw error.
            error = if (message?.contains("403") == true || !RedditPhone.isConnected)
                "Reddit needs you signed in. Connect Reddit in Settings, then pull to refresh."
            else message ?: "Could not load Reddit posts"
            // A failed append keeps the pages already loaded; only a failed first page clears the
            // feed.
            if (!append) posts = emptyList()
            return
        }
        val children = data.optJSONArray("children")
        val got = (0 until (children?.length() ?: 0)).mapNotNull { ci ->
            children?.optJSONObject(ci)?.optJSONObject("data")?.let { RedditListingPost.from(it) }
        }
        // Appended pages can overlap earlier ones, so posts whose id is already loaded are dropped
        // to keep ids unique.
        posts = if (append) {
            val seen = posts.map { it.id }.toSet()
            posts + got.filter { it.id !in seen }
        } else got
        // org.json's optString gives "null" for a JSON null, so both that and an empty string mean
        // there are no more pages.
        after = data.optString("after").takeIf { it.isNotEmpty() }?.takeUnless { it == "null" }
        resolveAuthors(got)
    }

    /// Best-effort "known by me" merge — looks the batch's authors up on the
    /// server. Failure is silent; the feed just shows plain author names.
    private suspend fun resolveAuthors(batch: List<RedditListingPost>) {
        // Deleted authors can't match anyone, and duplicates are collapsed so each username is
        // sent once.
        val usernames = batch.map { it.author }.filter { it != "[deleted]" }.distinct()
        if (usernames.isEmpty()) return
        val res = runCatching {
            Api.postJson("/api/reddit/known-authors", mapOf("usernames" to usernames))
        }.getOrNull() ?: return
        val map = res.obj("contactsByUsername") ?: return
        val merged = known.toMutableMap()
        for ((k, v) in map) {
            val o = v as? JsonObject ?: continue
            // Keys are lowercased to match the lookup rule for known; later batches overwrite
            // earlier entries.
            merged[k.lowercase()] = o
        }
        known = merged
    }

    /// Follow a subreddit — stored server-side with its display metadata from
    /// the already-fetched reddit.com JSON object (icon stripped of its query
    /// string), then subscribed on Reddit via [RedditPhone].
    suspend fun follow(sub: JSONObject) {
        try {
            val name = sub.optString("display_name").lowercase()
            // The community icon loses its query string; icon_img is the fallback when it is
            // absent.
            val icon = sub.optString("community_icon").ifEmpty { null }
                ?.let { it.substringBefore("?") }
                ?: sub.optString("icon_img").ifEmpty { null }
            Api.postJson("/api/reddit/subreddits", mapOf(
                "name" to name,
                "display_name" to sub.optString("display_name").ifEmpty { null },
                "title" to sub.optString("title").ifEmpty { null },
                "description" to sub.optString("public_description").ifEmpty { null },
                "subscribers" to if (sub.has("subscribers")) sub.optInt("subscribers") else null,
                "icon_url" to icon,
                "over_18" to sub.optBoolean("over18", false),
            ))
            loadTracked()
            // When nothing was picked before, this makes the new subreddit the only pick.
            if (name !in selected) selected = selected + name
            // Subscribe on Reddit as well.
            RedditPhone.write("subscribe", mapOf("subreddit" to name, "subscribe" to true))
            Toasts.show("Following r/${sub.optString("display_name")}")
        } catch (e: Exception) {
            Toasts.error("Could not follow that subreddit")
        }
    }

    /// Unfollow a tracked subreddit (server-side only).
    suspend fun unfollow(id: String) {
        try {
            Api.deleteJson("/api/reddit/subreddits?id=$id")
            loadTracked()
        } catch (e: Exception) {
            Toasts.error("Could not remove subreddit")
        }
    }
}
