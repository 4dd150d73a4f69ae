// Stand-in for the settings parts of the product API (api.example), not the real server: mail signatures by
// mailbox (the list answers those of ?provider=&accountId=, with one default per mailbox), the password vault on
// the PostgREST stand-in's vault_items rows, which the vault screen reads directly (a reveal answers the stored
// password and records who asked), and tutorials: a rename or delete of a video writes the videos row the
// tutorial screens read, and favorites are the tutorial_favorites rows the list reads.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID

class SettingsApi(
    private val tables: Tables, private val auth: AuthStandIn,
    private val store: MutableMap<String, JsonElement>,
) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val p = path.removePrefix("/api/").trim('/').split('/')
        return synchronized(tables) {
            when {
                p[0] == "mail" && p.getOrNull(1) == "signatures" && p.size <= 3 ->
                    signatures(method, body, p.getOrNull(2), request.requestUrl!!)
                p[0] == "vault" -> vault(request, method, body, p.drop(1))
                p[0] == "videos" && p.size == 2 && (method == "PATCH" || method == "DELETE") -> video(method, body, p[1])
                p == listOf("tutorials", "favorites") && (method == "POST" || method == "DELETE") -> {
                    val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
                    val video = Tables.text(body["videoId"]) ?: request.requestUrl!!.queryParameter("videoId")
                    tables.rows("tutorial_favorites").removeAll { Tables.text(it["user_id"]) == user && Tables.text(it["video_id"]) == video }
                    if (method == "POST") tables.insert("tutorial_favorites", mapOf("user_id" to JsonPrimitive(user), "video_id" to JsonPrimitive(video)))
                    json(200, """{"ok":true}""")
                }
                else -> null
            }
        }
    }

    private fun signatures(method: String, body: JsonObject, id: String?, url: HttpUrl): MockResponse? {
        val key = "api.example/api/mail/signatures"
        val all = (store[key] as? JsonArray).orEmpty().map { it.jsonObject }
        // A signature made without an account is the provider's: it shows for every mailbox of that provider.
        fun inMailbox(s: JsonObject, provider: String?, account: String?) = Tables.text(s["provider"]) == provider &&
            (account == null || Tables.text(s["accountId"]).let { it == null || it == account })
        fun save(list: List<JsonObject>, changed: JsonObject): MockResponse {
            // One default per mailbox: the one made default clears the others of its mailbox.
            val isDefault = Tables.text(changed["isDefault"]) == "true"
            store[key] = JsonArray(list.map {
                if (isDefault && it !== changed && inMailbox(it, Tables.text(changed["provider"]), Tables.text(changed["accountId"])))
                    JsonObject(it + ("isDefault" to JsonPrimitive(false))) else it
            })
            return ok("signature", changed)
        }
        val i = all.indexOfFirst { Tables.text(it["id"]) == id }
        return when {
            id == null && method == "GET" -> {
                val provider = url.queryParameter("provider")?.ifEmpty { null }
                val mine = all.filter { provider == null || inMailbox(it, provider, url.queryParameter("accountId")?.ifEmpty { null }) }
                json(200, JsonObject(mapOf("signatures" to JsonArray(mine), "syncedAt" to JsonNull)).toString())
            }
            id == null && method == "POST" -> {
                val s = JsonObject(mapOf(
                    "id" to JsonPrimitive(UUID.randomUUID().toString()), "isDefault" to JsonPrimitive(false), "accountId" to JsonNull,
                    "created_at" to now(), "updated_at" to now(),
                ) + body)
                save(all + s, s)
            }
            id == null -> null
            i < 0 -> json(404, """{"error":"Not found"}""")
            method == "GET" -> ok("signature", all[i])
            method == "PATCH" || method == "PUT" -> {
                val s = JsonObject(all[i] + (body - "id") + ("updated_at" to now()))
                save(all.toMutableList().also { it[i] = s }, s)
            }
            method == "DELETE" -> {
                store[key] = JsonArray(all.filterIndexed { at, _ -> at != i })
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    private fun vault(request: RecordedRequest, method: String, body: JsonObject, p: List<String>): MockResponse? {
        val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
        // The stored password never goes out with an item; only a reveal answers it.
        fun item(row: JsonObject) = ok("item", JsonObject(row - "password"))
        if (p.isEmpty()) return if (method != "POST") null else item(tables.insert("vault_items", mapOf(
            "scope" to JsonPrimitive("internal"), "contact_ids" to JsonArray(emptyList()), "company_ids" to JsonArray(emptyList()),
            "allowed_user_ids" to JsonNull,
        ) + body + ("created_by" to JsonPrimitive(user))))
        val rows = tables.rows("vault_items")
        val i = tables.indexById("vault_items", p[0])
        if (i < 0) return json(404, """{"error":"Not found"}""")
        return when {
            p.size == 1 && method == "PATCH" -> {
                rows[i] = JsonObject(rows[i] + (body - "id" - "created_by") + ("updated_at" to now()))
                item(rows[i])
            }
            p.size == 1 && method == "DELETE" -> {
                rows.removeAt(i)
                json(200, """{"ok":true}""")
            }
            p.size == 2 && p[1] == "reveal" && method == "POST" -> {
                val who = auth.users.values.firstOrNull { it.id == user }
                tables.insert("vault_reveals", mapOf(
                    "item_id" to JsonPrimitive(p[0]), "user_id" to JsonPrimitive(user),
                    "user_email" to JsonPrimitive(who?.email), "user_name" to JsonPrimitive(who?.fullName?.ifEmpty { null }),
                ))
                val reveals = tables.rows("vault_reveals").filter { Tables.text(it["item_id"]) == p[0] }.reversed()
                json(200, JsonObject(mapOf("password" to (rows[i]["password"] ?: JsonNull), "reveals" to JsonArray(reveals))).toString())
            }
            else -> null
        }
    }

    /** A rename or delete of a video also writes its videos row; the plain store then does its part when it holds the
     *  video too (the media and meetings screens read it there). */
    private fun video(method: String, body: JsonObject, id: String): MockResponse? {
        if (tables.indexById("videos", id) < 0) return null
        val answer = tables.write(method, "videos", id, body, "video")
        val listed = (store["api.example/api/videos"] as? JsonArray).orEmpty().any { Tables.text((it as? JsonObject)?.get("id")) == id }
        return if (listed || store.containsKey("api.example/api/videos/$id")) null else answer
    }
}
