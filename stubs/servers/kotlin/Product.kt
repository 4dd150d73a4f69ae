// Stand-in for the parts of the product API (api.example) that act on other stores, not the real server:
// /api/docs/... writes the PostgREST stand-in's docs rows (and a star its doc_stars row) so the app's reads see its writes, as do the
// workflow and sequence builders' saves (PATCH /api/workflows|sequences/<id>, PUT .../nodes|steps), and the
// upload-init calls hand out a storage upload URL (a finished screenshot upload joins the /api/screenshots list), an uploaded doc icon is kept in storage and the icon library (an image put into a page in storage), a message's attached file in storage (its storagePath answered),
// placing a call writes a call_logs row by its caller, and a Google Ads campaign's pause or resume is written into the stored ads
// report (no ad service is reached). Every other path goes on to the plain resource store.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant
import java.util.UUID

class ProductApi(
    private val tables: Tables, private val storage: Storage, private val store: MutableMap<String, JsonElement> = mutableMapOf(),
    private val auth: AuthStandIn? = null,
) {

    /** The answer for [path] on api.example, or null when the plain resource store serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        if (method == "POST" && path.trimEnd('/') == "/api/twilio/call") return placeCall(body, auth?.userId(request))
        if (method == "POST" && (path == "/api/videos/upload-init" || path == "/api/screenshots/upload-init")) {
            val id = UUID.randomUUID().toString()
            val kind = path.removePrefix("/api/").substringBefore('/')
            val mime = Tables.text(body["contentType"]) ?: "application/octet-stream"
            val stored = "$id.${mime.substringAfter('/')}"
            return json(200, buildJsonObject {
                put("uploadUrl", storage.uploadUrl("$kind/$stored"))
                put(if (kind == "videos") "videoId" else "screenshotId", id)
                put("storedPath", stored); put("mimeType", mime)
            }.toString())
        }
        // A finished screenshot upload joins the library's list, newest first, with its own page.
        if (method == "POST" && path == "/api/screenshots/upload-finalize") {
            val id = Tables.text(body["screenshotId"]) ?: return json(400, """{"error":"No screenshotId"}""")
            val shot = buildJsonObject {
                put("id", id); put("source", body["source"] ?: JsonNull); put("mime_type", body["mimeType"] ?: JsonNull)
                put("file_size", body["fileSize"] ?: JsonNull); put("created_at", Instant.now().toString())
                put("image_url", "https://auth-backend.example/storage/v1/object/public/screenshots/${Tables.text(body["storedPath"])}")
            }
            store[SHOTS] = JsonArray(listOf(shot) + (store[SHOTS] as? JsonArray).orEmpty())
            store["$SHOTS/$id"] = buildJsonObject { put("screenshot", shot) }
            return json(200, buildJsonObject { put("screenshot", shot) }.toString())
        }
        // A message's attached file (the agent's composer, the inbox's) kept in storage, answered with its storagePath.
        if (method == "POST" && path == "/api/messages/attachments") {
            val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return json(400, """{"error":"Expected a form"}""")
            MultipartReader(request.body.clone(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    if (!disposition.contains("name=\"file\"")) continue
                    val stored = "message-attachments/${UUID.randomUUID().toString().replace("-", "")}-${disposition.substringAfter("filename=\"", "").substringBefore('"').ifEmpty { "file" }}"
                    storage.objects[stored] = Storage.Object(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                    return json(200, buildJsonObject { put("storagePath", stored) }.toString())
                }
            }
            return json(400, """{"error":"No file"}""")
        }
        // Google Ads is not reached: a campaign's new status is written into the report kept at /api/google-ads/report.
        if (method == "POST" && path == "/api/google-ads/campaign-status") {
            val report = store[ADS_REPORT] as? JsonObject ?: return json(404, """{"error":"No Google Ads account"}""")
            val campaigns = (report["campaigns"] as? JsonArray).orEmpty().map { it.jsonObject }
            if (campaigns.none { it.str("campaignId") == body.str("campaignId") }) return json(404, """{"error":"Campaign not found"}""")
            store[ADS_REPORT] = JsonObject(report + ("campaigns" to JsonArray(campaigns.map {
                if (it.str("campaignId") == body.str("campaignId")) JsonObject(it + ("status" to (body["status"] ?: JsonNull))) else it
            })))
            return json(200, """{"ok":true}""")
        }
        Regex("/api/(workflows|sequences)/([^/]+)(/nodes|/steps)?").matchEntire(path)?.let { m ->
            return synchronized(tables) { builder(method, m.groupValues[1], m.groupValues[2], m.groupValues[3], body) }
        }
        if (!path.startsWith("/api/docs/") && path != "/api/docs") return null
        val parts = path.removePrefix("/api/docs").trim('/').split('/').filter { it.isNotEmpty() }
        return synchronized(tables) { docs(request, method, parts, body) }
    }

    /** The backend's side of placing a call (no call is placed): a `call_logs` row naming its contact, by its caller (`user_id`), from the
     *  workspace's default number (else its first) in /api/twilio/numbers. */
    private fun placeCall(b: JsonObject, caller: String?): MockResponse {
        val numbers = (store["api.example/api/twilio/numbers"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        if (needsLocalPresenceConfirm(store, numbers, b.str("toNumber"))) return json(200, """{"needsLocalPresenceConfirm":true}""")
        val from = (numbers.firstOrNull { it.str("is_default") == "true" } ?: numbers.firstOrNull())?.str("phone_number")
            ?: return json(400, """{"error":"No number to call from"}""")
        val row = buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("direction", "outbound"); put("status", "initiated")
            put("to_number", b.str("toNumber")); put("from_number", from); put("contact_id", b.str("contactId"))
            put("contact_name", synchronized(tables) { tables.byId("contacts", b.str("contactId"))?.str("name") })
            put("user_id", caller); put("created_at", Instant.now().toString())
        }
        synchronized(tables) { tables.rows("call_logs") += row }
        return json(200, buildJsonObject { put("callLogId", row.str("id")); put("fromNumber", from) }.toString())
    }

    /** PATCH a workflow or sequence row; PUT replaces its nodes or steps (rows of the child table) and returns them. */
    private fun builder(method: String, table: String, id: String, child: String, body: JsonObject): MockResponse? {
        val rows = tables.rows(table)
        val i = tables.indexById(table, id)
        if (i < 0 || method == "GET" || method == "DELETE" || (child.isEmpty()) != (method == "PATCH")) return null
        if (child.isEmpty()) {
            // A restore brings a deleted row back, paused.
            val fields = if (Tables.text(body["restore"]) == "true") body - "restore" + ("deleted_at" to JsonNull) + ("status" to JsonPrimitive("paused")) else body
            rows[i] = JsonObject(rows[i] + fields + ("updated_at" to JsonPrimitive(Instant.now().toString())))
            return json(200, rows[i].toString())
        }
        val (childTable, owner) = if (table == "workflows") "workflow_nodes" to "workflow_id" else "sequence_steps" to "sequence_id"
        val items = (body[child.removePrefix("/")] as? JsonArray).orEmpty().map {
            JsonObject(it.jsonObject + (owner to JsonPrimitive(id)) + ("id" to (it.jsonObject["id"]?.takeUnless { v -> v is JsonNull } ?: JsonPrimitive(UUID.randomUUID().toString()))))
        }
        tables.rows(childTable).removeAll { Tables.text(it[owner]) == id }
        tables.rows(childTable) += items
        return json(200, JsonArray(items).toString())
    }

    private fun docs(request: RecordedRequest, method: String, parts: List<String>, body: JsonObject): MockResponse? {
        val docs = tables.rows("docs")
        val now = JsonPrimitive(Instant.now().toString())
        fun at(id: String) = tables.indexById("docs", id)
        fun set(i: Int, fields: Map<String, JsonElement>): JsonObject = JsonObject(docs[i] + fields).also { docs[i] = it }
        val notFound = json(404, """{"error":"Page not found"}""")
        return when {
            parts.isEmpty() && method == "POST" -> {
                val row = buildJsonObject {
                    put("id", Tables.text(body["id"]) ?: UUID.randomUUID().toString())
                    put("title", Tables.text(body["title"]).orEmpty()); put("icon", JsonNull); put("is_home", false)
                    put("parent_id", body["parent_id"] ?: JsonNull); put("content_html", "")
                    put("deleted_at", JsonNull); put("created_at", now); put("updated_at", now)
                }
                docs += row
                // Answered with the new page's row: a task making its doc reads the id at the top.
                json(200, row.toString())
            }
            // An image put into the workspace's icon library (kept in storage), answered as a library icon; or put into a
            // page (upload-media), answered with its address.
            (parts == listOf("icons", "upload") || parts == listOf("upload-media")) && method == "POST" -> {
                val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return json(400, """{"error":"Expected a form"}""")
                var file: Storage.Object? = null
                var name: String? = null
                MultipartReader(request.body.clone(), boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        if (part.headers["Content-Disposition"].orEmpty().contains("name=\"file\"")) {
                            name = part.headers["Content-Disposition"].orEmpty().substringAfter("filename=\"", "").substringBefore('"').ifEmpty { null }
                            file = Storage.Object(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                        }
                    }
                }
                val image = file ?: return json(400, """{"error":"No file"}""")
                val id = UUID.randomUUID().toString()
                if (parts[0] == "upload-media") {
                    storage.objects["doc-media/$id-${name ?: "image"}"] = image
                    return json(200, buildJsonObject { put("url", "https://auth-backend.example/storage/v1/object/public/doc-media/$id-${name ?: "image"}") }.toString())
                }
                storage.objects["doc-icons/$id-${name ?: "icon"}"] = image
                val icon = buildJsonObject { put("id", id); put("url", "https://auth-backend.example/storage/v1/object/public/doc-icons/$id-${name ?: "icon"}"); put("name", name) }
                val icons = ((store[ICONS] as? JsonObject)?.get("icons") as? JsonArray).orEmpty()
                store[ICONS] = buildJsonObject { put("icons", JsonArray(icons + icon)) }
                json(200, icon.toString())
            }
            // A page marked as a template, or no longer one.
            parts == listOf("templates") && method == "POST" -> {
                val i = at(Tables.text(body["docId"]) ?: "").takeIf { it >= 0 } ?: return notFound
                json(200, buildJsonObject { put("doc", set(i, mapOf("is_template" to JsonPrimitive(Tables.text(body["isTemplate"]) == "true"), "updated_at" to now))) }.toString())
            }
            parts == listOf("trash") && method == "GET" ->
                json(200, buildJsonObject { put("docs", JsonArray(docs.filter { Tables.text(it["deleted_at"]) != null })) }.toString())
            parts == listOf("trash") && method == "DELETE" -> {
                docs.removeAll { Tables.text(it["deleted_at"]) != null }; json(200, """{"ok":true}""")
            }
            parts.size == 1 && method == "PATCH" -> {
                val i = at(parts[0]).takeIf { it >= 0 } ?: return notFound
                json(200, buildJsonObject { put("doc", set(i, body - "origin" + ("updated_at" to now))) }.toString())
            }
            parts.size == 1 && method == "DELETE" -> {
                val i = at(parts[0]).takeIf { it >= 0 } ?: return notFound
                if (request.requestUrl?.queryParameter("permanent") == "1") docs.removeAt(i) else set(i, mapOf("deleted_at" to now))
                json(200, """{"ok":true}""")
            }
            parts.size == 2 && parts[1] == "restore" && method == "POST" -> {
                val i = at(parts[0]).takeIf { it >= 0 } ?: return notFound
                set(i, mapOf("deleted_at" to JsonNull)); json(200, """{"ok":true}""")
            }
            // A block moved to another page is written at the end of that page.
            parts.size == 2 && parts[1] == "append" && method == "POST" -> {
                val i = at(parts[0]).takeIf { it >= 0 } ?: return notFound
                val html = Tables.text(docs[i]["content_html"]).orEmpty() + Tables.text(body["html"]).orEmpty()
                set(i, mapOf("content_html" to JsonPrimitive(html), "updated_at" to now)); json(200, """{"ok":true}""")
            }
            parts.size == 2 && parts[1] == "move-to-home" && method == "POST" -> {
                val i = at(parts[0]).takeIf { it >= 0 } ?: return notFound
                val home = docs.firstOrNull { Tables.text(it["is_home"]) == "true" }?.get("id") ?: return notFound
                if (Tables.text(docs[i]["parent_id"]) == Tables.text(home)) return json(200, """{"linked":false}""")
                set(i, mapOf("parent_id" to home, "updated_at" to now)); json(200, """{"linked":true}""")
            }
            // A star is the caller's doc_stars row, where the page reads it.
            parts.size == 2 && parts[1] == "star" && (method == "POST" || method == "DELETE") -> {
                if (at(parts[0]) < 0) return notFound
                val user = auth?.userId(request)?.lowercase() ?: return json(401, """{"error":"Not signed in"}""")
                val stars = tables.rows("doc_stars")
                stars.removeAll { Tables.text(it["doc_id"]) == parts[0] && Tables.text(it["user_id"]) == user }
                if (method == "POST") tables.insert("doc_stars", mapOf("doc_id" to JsonPrimitive(parts[0]), "user_id" to JsonPrimitive(user)))
                json(200, """{"starred":${method == "POST"}}""")
            }
            parts.size == 2 && parts[1] == "share" -> {
                if (at(parts[0]) < 0) return notFound
                val shares = tables.rows("doc_shares")
                val j = shares.indexOfFirst { Tables.text(it["doc_id"]) == parts[0] }
                if (method == "POST") {
                    val base = shares.getOrNull(j) ?: buildJsonObject {
                        put("id", UUID.randomUUID().toString()); put("doc_id", parts[0]); put("is_public", false)
                        put("allowed_emails", JsonArray(emptyList())); put("token", UUID.randomUUID().toString())
                    }
                    val next = JsonObject(base + body.filterKeys { it == "is_public" || it == "allowed_emails" })
                    if (j >= 0) shares[j] = next else shares += next
                    json(200, buildJsonObject { put("share", next) }.toString())
                } else json(200, buildJsonObject { put("share", shares.getOrNull(j) ?: JsonNull) }.toString())
            }
            else -> null
        }
    }

    private companion object {
        const val ADS_REPORT = "api.example/api/google-ads/report"
        const val ICONS = "api.example/api/docs/icons"
        const val SHOTS = "api.example/api/screenshots"
    }
}
