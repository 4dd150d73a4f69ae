// Stand-in for the product API's lookup of a meeting's guests (api.example `POST /api/calendar/attendees-records`), not
// the real server: each guest's address is matched to the `contacts` row with that email (any case), answered in the
// record's shape with its company's name, domain and logo; an address with no contact answers null. A guest added to
// the records (`POST /api/contacts`) becomes a `contacts` row of the caller's workspace, owned by the caller.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant
import java.util.UUID

class MeetingRecordsApi(private val tables: Tables, private val auth: AuthStandIn) {

    /** The answer for [path] on the product API, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        if (path.trimEnd('/') == "/api/contacts" && request.method == "POST") return add(request, body)
        if (path.trimEnd('/') != "/api/calendar/attendees-records" || request.method != "POST") return null
        val emails = (body["attendees"] as? JsonArray).orEmpty()
            .mapNotNull { Tables.text((it as? JsonObject)?.get("email"))?.trim()?.lowercase() }
        val found = synchronized(tables) {
            emails.associateWith { e -> tables.rows("contacts").firstOrNull { Tables.text(it["email"])?.lowercase() == e }?.let(::record) }
        }
        return json(200, buildJsonObject {
            put("attendees", JsonObject(found.mapValues { (_, r) -> r ?: JsonNull }))
        }.toString())
    }

    private fun add(request: RecordedRequest, body: JsonObject): MockResponse {
        val name = Tables.text(body["name"])?.trim()
        if (name.isNullOrEmpty()) return json(400, """{"error":"A name is required"}""")
        val user = auth.userId(request)
        val now = Instant.now().toString()
        val row = synchronized(tables) {
            val workspace = tables.rows("workspace_members").firstOrNull { user != null && Tables.text(it["user_id"]) == user }?.get("workspace_id")
            JsonObject(mapOf(
                "id" to JsonPrimitive(UUID.randomUUID().toString()), "name" to JsonPrimitive(name),
                "email" to (Tables.text(body["email"])?.trim()?.let(::JsonPrimitive) ?: JsonNull),
                "owner_id" to (user?.let(::JsonPrimitive) ?: JsonNull), "workspace_id" to (workspace ?: JsonNull),
                "status" to JsonPrimitive("active"), "created_at" to JsonPrimitive(now), "updated_at" to JsonPrimitive(now),
            )).also { tables.rows("contacts") += it }
        }
        return json(200, row.toString())
    }

    private fun record(contact: JsonObject): JsonObject {
        val company = tables.byId("companies", Tables.text(contact["company_id"]))
        val fields = listOf("id", "name", "email", "image_url", "job_title", "company_id", "status", "phone", "linkedin_url", "location")
        return JsonObject(fields.associateWith { contact[it] ?: JsonNull } + mapOf(
            "company_name" to (company?.get("name") ?: JsonNull),
            "company_domain" to (company?.get("domain") ?: JsonNull),
            "company_logo_url" to (company?.get("logo_url") ?: JsonNull),
        ))
    }
}
