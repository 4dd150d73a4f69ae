// Stand-in for the third-party sites the phone reads as the person (not the real sites), their search: LinkedIn's
// search graph (GET www.linkedin.com/voyager/api/graphql, result type PEOPLE or COMPANIES) answers the members and
// companies the stand-in keeps (seed: `www.linkedin.com/_members`, `_companies`) whose name, headline or industry
// holds every keyword (a person's headline also a term of the title filter), ten a page from `start`, with their total (a company's second line: industry · location · followers); Reddit's subreddit search
// (GET www.reddit.com/subreddits/search.json?q=&limit=) answers the subreddits kept at `www.reddit.com/_subreddits`
// that match q, as Reddit's listing. LinkedIn's profile by urn (GET www.linkedin.com/voyager/api/graphql, `profileUrn:`)
// answers the kept member whose slug is the fsd_profile id, with its `picture`; LinkedIn's messenger
// (GET .../voyagerMessagingGraphQL/graphql) answers the mailbox's conversations kept at `www.linkedin.com/_conversations`
// (each `id`, the member slug it is `with`, `read`, its `messages`: `from` a slug or "me", `text`, `at`), each with its
// latest message, or one conversation's messages. An answer stored at the path itself wins. A post created on LinkedIn
// (POST .../graphql, queryId voyagerContentcreationDashShares) is kept at `www.linkedin.com/_posts` with its share and
// activity urns and link, which it answers as LinkedIn does; nothing is posted to LinkedIn.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class SitesStandIn(private val store: MutableMap<String, JsonElement>) {

    fun handle(request: RecordedRequest, host: String, path: String): MockResponse? {
        val url = request.requestUrl!!
        if (request.method == "POST" && host == "www.linkedin.com" && path == "/voyager/api/graphql" &&
            url.queryParameter("queryId").orEmpty().startsWith("voyagerContentcreationDashShares.")) return share(request)
        if (request.method != "GET" || store["$host$path"] != null) return null
        fun kept(key: String) = (store[key] as? JsonArray).orEmpty().map { it as JsonObject }
        fun matches(row: JsonObject, words: List<String>, vararg fields: String) =
            words.all { w -> fields.any { Tables.text(row[it]).orEmpty().contains(w, ignoreCase = true) } }
        val vars = url.queryParameter("variables").orEmpty()
        fun member(slug: String?) = kept("www.linkedin.com/_members").firstOrNull { it.str("slug") == slug }
        fun names(m: JsonObject?) = buildJsonObject {
            val name = m?.str("name").orEmpty()
            putJsonObject("firstName") { put("text", name.substringBefore(' ')) }; putJsonObject("lastName") { put("text", name.substringAfter(' ', "")) }
        }
        return when {
            host == "www.linkedin.com" && path == "/voyager/api/graphql" && Regex("resultType,value:List\\((PEOPLE|COMPANIES)\\)")
                .containsMatchIn(vars) -> {
                val people = "List(PEOPLE)" in vars
                val words = Regex("keywords:([^,]*)").find(vars)?.groupValues?.get(1).orEmpty()
                    .replace("\"", "").split(Regex("\\s+|\\bAND\\b")).filter { it.isNotBlank() }
                val start = Regex("start:(\\d+)").find(vars)?.groupValues?.get(1)?.toInt() ?: 0
                // A title filter (`(key:title,value:List(VP OR "Vice President"))`, the last clause) keeps people whose headline holds any of its terms.
                val titles = Regex("\"([^\"]+)\"|[^\\s()\"]+").findAll(vars.substringAfter("(key:title,value:List(", "").substringBefore(",includeFiltersInResponse"))
                    .map { it.groupValues[1].ifEmpty { it.value } }.filter { it != "OR" }.toList()
                val found = if (people) kept("www.linkedin.com/_members").filter { matches(it, words, "name", "headline") && (titles.isEmpty() || titles.any { t -> matches(it, listOf(t), "headline") }) }
                else kept("www.linkedin.com/_companies").filter { matches(it, words, "name", "industry") }
                json(200, buildJsonObject {
                    putJsonObject("data") { putJsonObject("searchDashClustersByAll") { putJsonObject("paging") {
                        put("start", start); put("count", 10); put("total", found.size)
                    } } }
                    putJsonArray("included") {
                        found.drop(start).take(10).forEach { r ->
                            addJsonObject {
                                put("\$type", "com.linkedin.voyager.dash.search.EntityResultViewModel")
                                put("navigationUrl", "https://www.linkedin.com/${if (people) "in" else "company"}/${Tables.text(r["slug"])}/")
                                put("trackingUrn", "urn:li:${if (people) "member" else "company"}:${Tables.text(r["id"])}")
                                fun t(key: String) = Tables.text(r[key]).orEmpty()
                                // A company's second line reads "industry · location · N followers", as LinkedIn shows it.
                                val second = if (people) t("location") else "${t("industry")} · ${t("location")} · ${"%,d".format(java.util.Locale.US, t("followers").toLongOrNull() ?: 0)} followers"
                                for ((field, text) in listOf("title" to t("name"), "primarySubtitle" to t(if (people) "headline" else "industry"), "secondarySubtitle" to second)) {
                                    putJsonObject(field) { put("text", text) }
                                }
                            }
                        }
                    }
                }.toString())
            }
            host == "www.linkedin.com" && path == "/voyager/api/graphql" && vars.startsWith("(profileUrn:") && "sectionType" !in vars -> {
                val slug = vars.substringAfter("fsd_profile:").substringBefore(')')
                val m = member(slug) ?: return null
                val picture = m.str("picture")
                json(200, buildJsonObject { putJsonObject("data") {}; putJsonArray("included") { addJsonObject {
                    put("\$type", "com.linkedin.voyager.dash.identity.profile.Profile"); put("entityUrn", "urn:li:fsd_profile:$slug")
                    put("firstName", m.str("name").orEmpty().substringBefore(' ')); put("lastName", m.str("name").orEmpty().substringAfter(' ', ""))
                    put("headline", m.str("headline")); put("publicIdentifier", slug)
                    // LinkedIn gives a picture as a root and each size's last part.
                    if (picture != null) putJsonObject("profilePicture") { putJsonObject("displayImageReferenceResolutionResult") { putJsonObject("vectorImage") {
                        put("rootUrl", picture.substringBeforeLast('/') + "/")
                        putJsonArray("artifacts") { addJsonObject { put("width", 200); put("fileIdentifyingUrlPathSegment", picture.substringAfterLast('/')) } }
                    } } }
                } } }.toString())
            }
            host == "www.linkedin.com" && path == "/voyager/api/voyagerMessagingGraphQL/graphql" -> {
                val one = Regex("msg_conversation:\\((urn:li:fsd_profile:[^,]+),([^)]+)\\)").find(vars)
                val mailbox = one?.groupValues?.get(1) ?: Regex("mailboxUrn:(urn:li:fsd_profile:[A-Za-z0-9_-]+)").find(vars)?.groupValues?.get(1) ?: return null
                val convs = kept("www.linkedin.com/_conversations")
                fun JsonObject.messages() = (this["messages"] as? JsonArray).orEmpty().map { it as JsonObject }
                fun at(m: JsonObject) = java.time.Instant.parse(m.str("at")).toEpochMilli()
                fun message(c: JsonObject, m: JsonObject) = buildJsonObject {
                    put("entityUrn", "urn:li:msg_message:($mailbox,${c.str("id")}-${at(m)})"); putJsonObject("body") { put("text", m.str("text")) }
                    put("deliveredAt", at(m))
                    putJsonObject("sender") {
                        put("hostIdentityUrn", if (m.str("from") == "me") mailbox else "urn:li:fsd_profile:${m.str("from")}")
                        if (m.str("from") != "me") putJsonObject("participantType") { put("member", names(member(m.str("from")))) }
                    }
                }
                if (one != null) {
                    val c = convs.firstOrNull { it.str("id") == one.groupValues[2] } ?: return null
                    json(200, buildJsonObject { putJsonObject("data") { putJsonObject("messengerMessagesBySyncToken") {
                        putJsonArray("elements") { c.messages().sortedBy(::at).forEach { add(message(c, it)) } }; putJsonObject("metadata") {}
                    } } }.toString())
                } else json(200, buildJsonObject { putJsonObject("data") { putJsonObject("data") { putJsonObject("messengerConversationsByCategoryQuery") {
                    putJsonArray("elements") {
                        convs.sortedByDescending { c -> c.messages().maxOfOrNull(::at) ?: 0L }.forEach { c -> addJsonObject {
                            put("entityUrn", "urn:li:msg_conversation:($mailbox,${c.str("id")})"); put("read", c.str("read") != "false")
                            c.messages().maxByOrNull(::at)?.let { last ->
                                put("lastActivityAt", at(last)); putJsonObject("messages") { putJsonArray("elements") { add(message(c, last)) } }
                            }
                            putJsonArray("conversationParticipants") { addJsonObject {
                                put("hostIdentityUrn", "urn:li:fsd_profile:${c.str("with")}"); putJsonObject("participantType") { put("member", names(member(c.str("with")))) }
                            } }
                        } }
                    }
                    putJsonObject("metadata") {}
                } } } }.toString())
            }
            host == "www.reddit.com" && path == "/subreddits/search.json" -> {
                val words = url.queryParameter("q").orEmpty().split(' ').filter { it.isNotBlank() }
                val found = kept("www.reddit.com/_subreddits").filter { matches(it, words, "display_name", "title", "public_description") }
                json(200, buildJsonObject {
                    putJsonObject("data") { putJsonArray("children") {
                        found.take(url.queryParameter("limit")?.toIntOrNull() ?: 25).forEach { s -> addJsonObject { put("kind", "t5"); put("data", s) } }
                    } }
                }.toString())
            }
            else -> null
        }
    }

    /** The post (the mutation's `variables.post`) kept under the next number, answered with its share urn, activity urn and link. */
    private fun share(request: RecordedRequest): MockResponse = synchronized(store) {
        val post = (body(request)["variables"] as? JsonObject)?.get("post") as? JsonObject ?: JsonObject(emptyMap())
        val kept = (store["www.linkedin.com/_posts"] as? JsonArray).orEmpty()
        val n = 7_000_000_000_000_000_001L + kept.size
        val link = "https://www.linkedin.com/feed/update/urn:li:activity:$n/"
        store["www.linkedin.com/_posts"] = JsonArray(kept + JsonObject(post + buildJsonObject {
            put("share_urn", "urn:li:share:$n"); put("activity_urn", "urn:li:activity:$n"); put("url", link)
        }))
        json(200, buildJsonObject {
            putJsonObject("data") { putJsonObject("data") { putJsonObject("createContentcreationDashShares") { put("resourceKey", "urn:li:share:$n") } } }
            putJsonArray("included") { addJsonObject {
                putJsonObject("status") { putJsonObject("lifecycleState") { put("*PublishedState", "urn:li:activity:$n") } }
                putJsonObject("socialContent") { put("shareUrl", link) }
            } }
        }.toString())
    }
}
