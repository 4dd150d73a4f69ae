// Stand-in for the search of the third-party sites the phone reads as the person (not the real sites): LinkedIn's
// search graph (GET www.linkedin.com/voyager/api/graphql, result type PEOPLE or COMPANIES) answers the members and
// companies the stand-in keeps (seed: `www.linkedin.com/_members`, `_companies`) whose name, headline or industry
// holds every keyword, ten a page from `start`, with their total (a company's second line: industry · location · followers); Reddit's subreddit search
// (GET www.reddit.com/subreddits/search.json?q=&limit=) answers the subreddits kept at `www.reddit.com/_subreddits`
// that match q, as Reddit's listing. An answer stored at the path itself wins.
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

class SitesStandIn(private val store: Map<String, JsonElement>) {

    fun handle(request: RecordedRequest, host: String, path: String): MockResponse? {
        val url = request.requestUrl!!
        if (request.method != "GET" || store["$host$path"] != null) return null
        fun kept(key: String) = (store[key] as? JsonArray).orEmpty().map { it as JsonObject }
        fun matches(row: JsonObject, words: List<String>, vararg fields: String) =
            words.all { w -> fields.any { Tables.text(row[it]).orEmpty().contains(w, ignoreCase = true) } }
        return when {
            host == "www.linkedin.com" && path == "/voyager/api/graphql" && Regex("resultType,value:List\\((PEOPLE|COMPANIES)\\)")
                .containsMatchIn(url.queryParameter("variables").orEmpty()) -> {
                val vars = url.queryParameter("variables").orEmpty()
                val people = "List(PEOPLE)" in vars
                val words = Regex("keywords:([^,]*)").find(vars)?.groupValues?.get(1).orEmpty()
                    .replace("\"", "").split(Regex("\\s+|\\bAND\\b")).filter { it.isNotBlank() }
                val start = Regex("start:(\\d+)").find(vars)?.groupValues?.get(1)?.toInt() ?: 0
                val found = if (people) kept("www.linkedin.com/_members").filter { matches(it, words, "name", "headline") }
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
}
