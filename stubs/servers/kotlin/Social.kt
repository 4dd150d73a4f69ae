// Stand-in for the social parts of the product API (api.example), not the real server, over the resource store's
// social feed: a post's replies on X (GET /api/x/posts/<id>/replies) and a reply sent from the phone
// (POST /api/x/posts/reply, to a post or to one of its replies), kept among that post's replies and counted in the
// feed post's comments; nothing is posted to X. The followed subreddits (/api/reddit/subreddits: the list, a follow,
// an unfollow by `id`). The person's own posts (/api/social/posts: the caller's listed, created, changed and deleted by `id`);
// publishing them goes to the networks' own stand-ins. Their performance (/api/social/performance by `days` and
// `platform`), computed from the caller's published ones, and an unmatched one's link to a synced post of the team
// (/api/social/posts/<id>/link: the candidates, and the link).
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
            else if (path == "/api/social/posts") ownPosts(method, request, body)
            else if (method == "GET" && path == "/api/social/performance" && store["api.example$path"] == null) performance(request)
            else Regex("/api/social/posts/([^/]+)/link").matchEntire(path)?.let { linkPost(it.groupValues[1], method, request, body) }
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

    /** The person's own posts: listed (the caller's, and a stored one of no `user_id`), created (`post`, the caller's), changed by the body's `id`, deleted by the query's `id`. */
    private fun ownPosts(method: String, request: RecordedRequest, body: JsonObject): MockResponse? {
        val key = "api.example/api/social/posts"
        val all = ((store[key] as? JsonObject)?.get("posts") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        fun keep(list: List<JsonObject>) { store[key] = buildJsonObject { put("posts", JsonArray(list)) } }
        return when (method) {
            "GET" -> json(200, buildJsonObject { put("posts", JsonArray(all.filter { isCallers(it, request) })) }.toString())
            "POST" -> {
                val me = tables.rows("profiles").firstOrNull { it.str("id") == auth.userId(request) }
                val post = JsonObject(body + ("id" to JsonPrimitive(UUID.randomUUID().toString())) + ("created_at" to JsonPrimitive(Instant.now().toString())) +
                    ("user_id" to JsonPrimitive(auth.userId(request))) +
                    ("author" to buildJsonObject { put("full_name", me?.str("full_name")); put("avatar_url", me?.str("avatar_url")) }))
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

    private fun ownPostList() = ((store["api.example/api/social/posts"] as? JsonObject)?.get("posts") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /** Whether [post] is the caller's: theirs by `user_id`, or a stored one of none. */
    private fun isCallers(post: JsonObject, request: RecordedRequest) = post.str("user_id").let { u -> u == null || u == auth.userId(request) }

    /** The feed's synced posts of the team (`source` internal), which an own post is matched to. */
    private fun syncedPosts() = ((store["api.example/api/social/feed"] as? JsonObject)?.get("posts") as? JsonArray).orEmpty()
        .mapNotNull { it as? JsonObject }.filter { it.str("source") == "internal" }

    /** An own post's figures: those of the synced post it is linked to (`linked_key`), else its own. */
    private fun metricsOf(post: JsonObject): JsonObject? =
        (syncedPosts().firstOrNull { it.str("id") == post.str("linked_key") } ?: post)["metrics"] as? JsonObject

    private fun count(m: JsonObject?, key: String) = m?.str(key)?.toDoubleOrNull() ?: 0.0

    /** The report over the last `days` on `platform` (all, linkedin, x), from the person's published own posts: the
     *  period's posts, engagement (likes, comments, reposts) and impressions (views) against the period before, a row a
     *  day, the accounts posted from, the top posts, the team's share, and the posts that failed or match no synced one. */
    private fun performance(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val days = url.queryParameter("days")?.toLongOrNull() ?: 30
        val platform = url.queryParameter("platform") ?: "all"
        val now = Instant.now()
        val start = now.minus(java.time.Duration.ofDays(days))
        val mine = ownPostList().filter { isCallers(it, request) }.filter { platform == "all" || it.str("platform") == platform || it.str("platform") == "both" }
        val published = mine.filter { it.str("status") == "published" }
        fun at(p: JsonObject) = (p.str("published_at") ?: p.str("created_at"))?.let { runCatching { Instant.parse(it) }.getOrNull() }
        fun within(from: Instant, to: Instant) = published.filter { p -> at(p)?.let { it >= from && it <= to } == true }
        val current = within(start, now)
        val before = within(start.minus(java.time.Duration.ofDays(days)), start)
        fun engagement(p: JsonObject) = metricsOf(p).let { count(it, "likes") + count(it, "comments") + count(it, "reposts") }
        fun figures(list: List<JsonObject>) = mapOf("posts" to list.size.toDouble(), "engagement" to list.sumOf(::engagement),
            "impressions" to list.sumOf { count(metricsOf(it), "views") })
        val (cur, prev) = figures(current) to figures(before)
        val byDay = current.groupBy { at(it)!!.atZone(java.time.ZoneOffset.UTC).toLocalDate() }
        val today = now.atZone(java.time.ZoneOffset.UTC).toLocalDate()
        val report = buildJsonObject {
            put("stats", buildJsonObject { put("total_posts", current.size); put("total_engagement", cur["engagement"]) })
            put("metrics", JsonObject(cur.mapValues { (k, v) -> buildJsonObject { put("value", v); put("prev", prev[k]) } }))
            put("series", JsonArray((days - 1 downTo 0).map { today.minusDays(it) }.map { d ->
                JsonObject(mapOf("date" to JsonPrimitive(d.toString())) + figures(byDay[d].orEmpty()).mapValues { JsonPrimitive(it.value) })
            }))
            put("accounts", JsonArray(published.flatMap { p -> if (p.str("platform") == "both") listOf("linkedin", "x") else listOfNotNull(p.str("platform")) }
                .filter { platform == "all" || it == platform }.distinct().map { pl ->
                    buildJsonObject { put("platform", pl); put("name", published.firstNotNullOfOrNull { (it["author"] as? JsonObject)?.str("full_name") }) }
                }))
            put("top_posts", JsonArray(current.sortedByDescending(::engagement).map { p ->
                val author = p["author"] as? JsonObject
                JsonObject(p + mapOf("posted_at" to JsonPrimitive(at(p).toString()), "metrics" to (metricsOf(p) ?: JsonObject(emptyMap())),
                    "author" to buildJsonObject { put("name", author?.str("full_name")); put("avatar_url", author?.str("avatar_url")) }))
            }))
            put("team", JsonArray(current.groupBy { (it["author"] as? JsonObject)?.str("full_name") }.map { (name, posts) ->
                buildJsonObject { put("name", name); put("posts", posts.size); put("engagement", posts.sumOf(::engagement)) }
            }))
            put("failed", JsonArray(mine.filter { it.str("status") == "failed" }))
            put("unmatched", JsonArray(published.filter { p -> listOf("linked_key", "linkedin_post_urn", "x_post_id").all { p.str(it) == null } }))
        }
        return json(200, report.toString())
    }

    /** The caller's own post's link to a synced post: GET lists the team's synced posts on its network (`key`, reactions,
     *  comments, whether another post already links it), POST (`key`) links it, so its figures count. */
    private fun linkPost(id: String, method: String, request: RecordedRequest, body: JsonObject): MockResponse? {
        val posts = ownPostList()
        val post = posts.firstOrNull { it.str("id") == id && isCallers(it, request) } ?: return json(404, """{"error":"Post not found"}""")
        val synced = syncedPosts().filter { it.str("platform") == post.str("platform") || post.str("platform") == "both" }
        return when (method) {
            "GET" -> json(200, buildJsonObject {
                put("posts", JsonArray(synced.map { s ->
                    val m = s["metrics"] as? JsonObject
                    buildJsonObject {
                        put("key", s.str("id")); put("platform", s.str("platform")); put("content", s.str("content")); put("posted_at", s.str("posted_at"))
                        put("url", s.str("linkedin_post_url") ?: s.str("x_post_url")); put("reactions", count(m, "likes")); put("comments", count(m, "comments"))
                        put("linked_elsewhere", posts.any { it.str("id") != id && it.str("linked_key") == s.str("id") })
                    }
                }))
            }.toString())
            "POST" -> {
                val key = body.str("key")?.takeIf { k -> synced.any { it.str("id") == k } } ?: return json(400, """{"error":"No such synced post"}""")
                store["api.example/api/social/posts"] = buildJsonObject {
                    put("posts", JsonArray(posts.map { if (it.str("id") == id) JsonObject(it + ("linked_key" to JsonPrimitive(key))) else it }))
                }
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }
}
