// Stand-in for the signing and sending paths of the product API (api.example), not the real server. A signing link
// (`/api/sign/<token>`) is the page stored at that path, or else the PostgREST stand-in's recipient with that
// `signing_token` and its document and fields; signing marks the recipient signed (and the document completed once
// every recipient has signed); a token that is neither answers 404. Sending an order form or invoice
// (`POST /api/purchase-orders/<id>/send`, the forms kept by the resource store) marks it sent and gives it a
// `documents` row, with a `recipients` row for each signer (an invoice's: the customer), so it shows in the
// contracts list. No email goes out.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID

class ContractsApi(
    private val tables: Tables, private val auth: AuthStandIn, private val store: MutableMap<String, JsonElement>,
) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val p = path.removePrefix("/api/").trim('/').split('/')
        return synchronized(tables) {
            when {
                p.size == 2 && p[0] == "sign" && method == "GET" -> signingPage(p[1])
                p.size == 2 && p[0] == "sign" && method == "POST" -> sign(p[1])
                p.size == 3 && p[0] == "purchase-orders" && p[2] == "send" && method == "POST" -> send(request, p[1])
                else -> null
            }
        }
    }

    private val invalid get() = json(404, """{"error":"This signing link is invalid or has expired."}""")

    private fun recipientByToken(token: String) = tables.rows("recipients").indexOfFirst { Tables.text(it["signing_token"]) == token }

    /** The stored page (the resource store answers it), or one built from the recipient's rows. */
    private fun signingPage(token: String): MockResponse? {
        if (store["api.example/api/sign/$token"] is JsonObject) return null
        val recipient = tables.rows("recipients").getOrNull(recipientByToken(token)) ?: return invalid
        val document = tables.byId("documents", Tables.text(recipient["document_id"])) ?: return invalid
        val fields = tables.rows("signature_fields").filter { Tables.text(it["recipient_id"]) == Tables.text(recipient["id"]) }
        return json(200, buildJsonObject {
            put("document", document); put("recipient", recipient); put("fields", JsonArray(fields))
        }.toString())
    }

    /** Marks the link's recipient signed; the page's document completes once all its recipients have signed. */
    private fun sign(token: String): MockResponse {
        val key = "api.example/api/sign/$token"
        val page = store[key] as? JsonObject
        val i = recipientByToken(token)
        if (page == null && i < 0) return invalid
        val signed = mapOf("status" to JsonPrimitive("signed"), "signed_at" to now())
        if (page != null) {
            store[key] = JsonObject(page + ("recipient" to JsonObject(((page["recipient"] as? JsonObject) ?: JsonObject(emptyMap())) + signed)))
        }
        if (i >= 0) {
            val recipients = tables.rows("recipients")
            recipients[i] = JsonObject(recipients[i] + signed)
            val docId = Tables.text(recipients[i]["document_id"])
            val d = tables.indexById("documents", docId)
            if (d >= 0 && recipients.filter { Tables.text(it["document_id"]) == docId }.all { Tables.text(it["status"]) == "signed" }) {
                tables.rows("documents")[d] = JsonObject(tables.rows("documents")[d] + mapOf("status" to JsonPrimitive("completed"), "updated_at" to now()))
            }
        }
        return json(200, """{"success":true}""")
    }

    /** Marks the form sent and gives it its document (a re-send sends the same one again). */
    private fun send(request: RecordedRequest, id: String): MockResponse {
        val key = "api.example/api/purchase-orders"
        val forms = (store[key] as? JsonArray)?.toMutableList() ?: return json(404, """{"error":"Not found"}""")
        val i = forms.indexOfFirst { (it as? JsonObject)?.str("id") == id }
        if (i < 0) return json(404, """{"error":"Not found"}""")
        val po = forms[i] as JsonObject
        val invoice = po.str("doc_type") == "invoice"
        val docId = po.str("document_id")?.takeIf { tables.indexById("documents", it) >= 0 } ?: run {
            val doc = tables.insert("documents", mapOf(
                "title" to JsonPrimitive(po.str("title") ?: if (invoice) "Invoice" else "Order Form"),
                "status" to JsonPrimitive("sent"), "visibility" to JsonPrimitive("workspace"),
                "owner_id" to (auth.userId(request)?.let(::JsonPrimitive) ?: JsonNull),
                "workspace_id" to (po["workspace_id"] ?: JsonNull), "purchase_order_id" to JsonPrimitive(id),
            ))
            val docId = doc.str("id")!!
            val signers = if (invoice) emptyList() else (po["signers"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                .filter { it.str("email").orEmpty().contains("@") }
            val people = signers.ifEmpty { listOf(JsonObject(mapOf("name" to (po["buyer_name"] ?: JsonNull), "email" to (po["buyer_email"] ?: JsonNull)))) }
            people.forEachIndexed { n, s ->
                tables.insert("recipients", mapOf(
                    "document_id" to JsonPrimitive(docId), "name" to JsonPrimitive(s.str("name") ?: s.str("email").orEmpty()),
                    "email" to (s["email"] ?: JsonNull), "status" to JsonPrimitive("sent"), "signing_order" to JsonPrimitive(n + 1),
                    "signing_token" to JsonPrimitive(UUID.randomUUID().toString()),
                ))
            }
            docId
        }
        val d = tables.indexById("documents", docId)
        if (Tables.text(tables.rows("documents")[d]["status"]) != "completed") {
            tables.rows("documents")[d] = JsonObject(tables.rows("documents")[d] + mapOf("status" to JsonPrimitive("sent"), "updated_at" to now()))
        }
        forms[i] = JsonObject(po + mapOf("status" to JsonPrimitive("sent"), "sent_at" to now(), "document_id" to JsonPrimitive(docId)))
        store[key] = JsonArray(forms)
        return json(200, buildJsonObject { put("success", true); put("document_id", docId) }.toString())
    }
}
