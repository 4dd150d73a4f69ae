// Stand-in for the social parts of the product API (api.example), not the real server, over the resource store's
// social feed: a post's replies on X (GET /api/x/posts/<id>/replies) and a reply sent from the phone
// (POST /api/x/posts/reply, to a post or to one of its replies), kept among that post's replies and counted in the
// feed post's comments; nothing is posted to X. The followed subreddits (/api/reddit/subreddits: the list, a follow,
// an unfollow by `id`). The person's own posts (/api/social/posts: listed, created, changed and deleted by `id`);
// publishing them goes to the networks' own stand-ins.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant
import java.util.UUID

class SocialApi(private val tables: Tables, private val auth: AuthStandIn, private val store: MutableMap<String, JsonElement>) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        return synchronized(store) {
            Regex("/api/x/posts/([^/]+)/replies").matchEntire(path)?.takeIf { method == "GET" }?.let { m ->
                json(200, buildJsonObject { put("replies", JsonArray(replies(m.groupValues[1]))) }.toString())
            } ?: if (method == "POST" && path == "/api/x/posts/reply") reply(request, body)
            else if (path == "/api/reddit/subreddits") subreddits(method, request, body)
            else if (path == "/api/social/posts") ownPosts(method, request, body) else null
        }
    }

    private fun key(post: String) = "api.example/api/x/posts/$post/replies"

    private fun replies(post: String): List<JsonObject> =
        ((store[key(post)] as? JsonObject)?.get("replies") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /** The reply (`text`) to `tweetId`: a post of the feed, or a reply kept under one. */
    private fun reply(request: RecordedRequest, body: JsonObject): MockResponse {
        val to = body.str("tweetId") ?: return json(400, """{"error":"No post to reply to"}""")
        val text = body.str("text")?.trim().orEmpty()
        if (text.isEmpty()) return json(400, """{"error":"A reply needs text"}""")
        val post = store.keys.firstOrNull { k -> k.startsWith("api.example/api/x/posts/") && k.endsWith("/replies") &&
            replies(k.removePrefix("api.example/api/x/posts/").removeSuffix("/replies")).any { it.str("id") == to } }
            ?.removePrefix("api.example/api/x/posts/")?.removeSuffix("/replies") ?: to
        val me = tables.rows("profiles").firstOrNull { it.str("id") == auth.userId(request) }
        val id = UUID.randomUUID().toString()
        val item = buildJsonObject {
            put("id", id); put("content", text); put("posted_at", Instant.now().toString())
            if (to != post) put("parent_id", to)
            put("author", buildJsonObject { put("name", me?.str("full_name") ?: me?.str("name") ?: "You") })
            put("metrics", buildJsonObject { put("likes", 0) })
        }
        store[key(post)] = buildJsonObject { put("replies", JsonArray(replies(post) + item)) }
        // The feed's post counts it among its comments.
        (store["api.example/api/social/feed"] as? JsonObject)?.let { feed ->
            val posts = (feed["posts"] as? JsonArray).orEmpty().map { p ->
                val o = p as? JsonObject ?: return@map p
                if (o.str("id") != post) return@map o
                val metrics = (o["metrics"] as? JsonObject) ?: JsonObject(emptyMap())
                val count = (metrics.str("comments")?.toIntOrNull() ?: 0) + 1
                JsonObject(o + ("metrics" to JsonObject(metrics + ("comments" to JsonPrimitive(count)))))
            }
            store["api.example/api/social/feed"] = JsonObject(feed + ("posts" to JsonArray(posts)))
        }
        return json(200, buildJsonObject { put("success", true); put("id", id) }.toString())
    }

    /** The followed subreddits: listed, followed by `name` (once), unfollowed by `id`. */
    private fun subreddits(method: String, request: RecordedRequest, body: JsonObject): MockResponse? {
        val key = "api.example/api/reddit/subreddits"
        val all = ((store[key] as? JsonObject)?.get("subreddits") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        fun keep(list: List<JsonObject>) { store[key] = buildJsonObject { put("subreddits", JsonArray(list)) } }
        return when (method) {
            "GET" -> json(200, buildJsonObject { put("subreddits", JsonArray(all)) }.toString())
            "POST" -> {
                val name = body.str("name")?.lowercase() ?: return json(400, """{"error":"A subreddit needs a name"}""")
                val sub = all.firstOrNull { it.str("name") == name }
                    ?: JsonObject(body + ("id" to JsonPrimitive(UUID.randomUUID().toString())) + ("name" to JsonPrimitive(name))).also { keep(all + it) }
                json(200, buildJsonObject { put("subreddit", sub) }.toString())
            }
            "DELETE" -> {
                keep(all.filter { it.str("id") != request.requestUrl?.queryParameter("id") })
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    /** The person's own posts: listed, created (`post`), changed by the body's `id`, deleted by the query's `id`. */
    private fun ownPosts(method: String, request: RecordedRequest, body: JsonObject): MockResponse? {
        val key = "api.example/api/social/posts"
        val all = ((store[key] as? JsonObject)?.get("posts") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        fun keep(list: List<JsonObject>) { store[key] = buildJsonObject { put("posts", JsonArray(list)) } }
        return when (method) {
            "GET" -> json(200, buildJsonObject { put("posts", JsonArray(all)) }.toString())
            "POST" -> {
                val post = JsonObject(body + ("id" to JsonPrimitive(UUID.randomUUID().toString())) + ("created_at" to JsonPrimitive(Instant.now().toString())))
                keep(all + post)
                json(200, buildJsonObject { put("post", post) }.toString())
            }
            "PATCH" -> {
                val id = body.str("id") ?: return json(400, """{"error":"No post"}""")
                if (all.none { it.str("id") == id }) return json(404, """{"error":"Post not found"}""")
                keep(all.map { if (it.str("id") == id) JsonObject(it + body) else it })
                json(200, """{"ok":true}""")
            }
            "DELETE" -> { keep(all.filter { it.str("id") != request.requestUrl?.queryParameter("id") }); json(200, """{"ok":true}""") }
            else -> null
        }
    }
}
