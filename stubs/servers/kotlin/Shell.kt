// Stand-in for the product API's (api.example) calls of the app's shell and account, not the real server: the
// notifications the bell reads (`GET /api/notifications`: the signed-in user's items, by `user_id`, of those kept at
// that path of the resource store, with the count of unread ones that are not silent), marking them read
// (`POST /api/notifications/read`, {id} or {all}) and dismissing them (`DELETE /api/notifications`, {id} or {all})
// on that user's items only; and deleting the signed-in
// account (`POST /api/profile/delete-account`, confirmed with its email): its sign-in user and profiles row go.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant

class ShellApi(
    private val tables: Tables, private val auth: AuthStandIn,
    private val store: MutableMap<String, JsonElement>,
) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val me = auth.userId(request)
        fun mine(item: JsonObject) = me != null && Tables.text(item["user_id"]) == me
        return when ("${request.method} ${path.trimEnd('/')}") {
            "GET /api/notifications" -> notifications().filter(::mine).let { items ->
                json(200, buildJsonObject {
                    put("notifications", JsonArray(items))
                    put("unread", items.count { it["read_at"].isNull() && Tables.text((it["meta"] as? JsonObject)?.get("silent")) != "true" })
                }.toString())
            }
            "POST /api/notifications/read" -> {
                val now = JsonPrimitive(Instant.now().toString())
                save(notifications().map { if (mine(it) && named(it, body) && it["read_at"].isNull()) JsonObject(it + ("read_at" to now)) else it })
                json(200, """{"ok":true}""")
            }
            "DELETE /api/notifications" -> {
                save(notifications().filterNot { mine(it) && named(it, body) })
                json(200, """{"ok":true}""")
            }
            "POST /api/profile/delete-account" -> deleteAccount(request, body)
            else -> null
        }
    }

    private fun notifications(): List<JsonObject> = (store[NOTIFICATIONS] as? JsonArray).orEmpty().map { it.jsonObject }

    private fun save(items: List<JsonObject>) { store[NOTIFICATIONS] = JsonArray(items) }

    /** The item a body names by {id}, or every item with {all: true}. */
    private fun named(item: JsonObject, body: JsonObject) =
        Tables.text(body["all"]) == "true" || Tables.text(item["id"]) == Tables.text(body["id"])

    private fun JsonElement?.isNull() = Tables.text(this) == null

    private fun deleteAccount(request: RecordedRequest, body: JsonObject): MockResponse {
        val id = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
        val user = auth.users.values.firstOrNull { it.id == id } ?: return json(404, """{"error":"No such account"}""")
        if (!Tables.text(body["confirm"]).orEmpty().trim().equals(user.email, ignoreCase = true)) {
            return json(400, """{"error":"Type your email address to confirm"}""")
        }
        auth.users.values.remove(user)
        synchronized(tables) { tables.rows("profiles").removeAll { Tables.text(it["id"]) == id } }
        return json(200, """{"ok":true}""")
    }

    private companion object {
        const val NOTIFICATIONS = "api.example/api/notifications"
    }
}
