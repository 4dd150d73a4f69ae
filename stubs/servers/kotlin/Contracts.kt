// Stand-in for the signing and sending paths of the product API (api.example), not the real server. A signing link
// (`/api/sign/<token>`) is the page stored at that path, or else the PostgREST stand-in's recipient with that
// `signing_token` and its document and fields; signing marks the recipient signed (and the document completed once
// every recipient has signed, and its order form signed); a token that is neither answers 404. A recipient taken off a sent
// document (`POST /api/documents/<id>/recipients/remove`) is deleted, completing it when every signer left has signed. A signed order form's invoice
// (`POST /api/purchase-orders/<id>/create-invoice`) is a new draft invoice with its customer, seller, currency, tax and lines. Sending an order form or invoice
// (`POST /api/purchase-orders/<id>/send`; the forms, read (with their `purchase_order_line_items` rows) and written at `/api/purchase-orders[/<id>]`, are `purchase_orders` rows, each
// made in its creator's workspace with a draft `documents` row of its title, listed among the contracts, where the contract page
// finds a document's form by `document_id`) marks it sent and makes that (or a new) document the sent one, a
// `documents` row, with a `recipients` row for each signer (an invoice's: the customer), so it shows in the
// contracts list; an order form's signers each get a date field, stamped when they sign. The form's PDF
// (`/api/purchase-orders/<id>/pdf`, drawn from its fields, lines and signers) is kept in storage as that document's
// file, which its signing page hands on as `pdfUrl` and `/api/documents/<id>/download` answers (its certificate, `/certificate`: a PDF of its `audit_logs`). Sending a prepared document (`POST /api/documents/<id>/send`) marks it
// and its pending recipients sent, each with its signing token. Sending, signing and completing are written to `audit_logs`. A cancelled document's link signs nothing. The documents sent to the caller (`/api/documents/received[/<id>]`:
// those with a recipient row of the caller's email, not pending, draft or cancelled) come with the sender's profile, and one
// with its recipients, audit trail (`audit_logs`) and the caller's own row; an answer stored at the path wins. Template categories
// (`/api/template-categories`: list, create) are `template_categories` rows; each messaging component's use
// (`/api/templates/component-metrics`) is the `email_templates` rows whose `component_ids` hold it. No email goes out.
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
import okio.Buffer
import java.util.UUID

class ContractsApi(
    private val tables: Tables, private val auth: AuthStandIn, private val store: MutableMap<String, JsonElement>,
    private val storage: Storage,
) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val p = path.removePrefix("/api/").trim('/').split('/')
        return synchronized(tables) {
            when {
                p == listOf("template-categories") && method == "GET" ->
                    json(200, buildJsonObject { put("categories", JsonArray(tables.rows("template_categories"))) }.toString())
                p == listOf("template-categories") && method == "POST" ->
                    json(200, tables.insert("template_categories", mapOf("name" to (body["name"] ?: JsonNull), "color" to (body["color"] ?: JsonNull),
                        "created_by" to (auth.userId(request)?.let(::JsonPrimitive) ?: JsonNull))).toString())
                p == listOf("templates", "component-metrics") && method == "GET" -> json(200, buildJsonObject {
                    put("metrics", buildJsonObject {
                        for (c in tables.rows("email_components")) {
                            val id = Tables.text(c["id"]) ?: continue
                            val linked = tables.rows("email_templates").filter { t -> (t["component_ids"] as? JsonArray).orEmpty().any { Tables.text(it) == id } }
                            put(id, buildJsonObject { put("used", linked.size); put("linked_templates", JsonArray(linked.map { t -> buildJsonObject { put("id", t["id"] ?: JsonNull); put("name", t["name"] ?: JsonNull) } })) })
                        }
                    })
                }.toString())
                p == listOf("documents", "received") && method == "GET" && store["api.example/api/documents/received"] == null ->
                    json(200, JsonArray(received(request).map { (d, r) -> receivedItem(d, r) }).toString())
                p.size == 3 && p[0] == "documents" && p[1] == "received" && method == "GET" -> receivedDocument(request, p[2])
                p.size == 2 && p[0] == "sign" && method == "GET" -> signingPage(p[1])
                p.size == 2 && p[0] == "sign" && method == "POST" -> sign(p[1])
                p == listOf("purchase-orders") && method == "POST" -> json(200, draft(request, body).toString())
                p.size == 2 && p[0] == "purchase-orders" && method == "GET" -> form(p[1])?.let { json(200, it.toString()) } ?: json(404, """{"error":"Not found"}""")
                p.size == 2 && p[0] == "purchase-orders" -> tables.write(method, "purchase_orders", p[1], body, "purchase_order").also {
                    // A draft's document is listed under the form's title.
                    val form = tables.byId("purchase_orders", p[1])
                    val doc = tables.indexById("documents", form?.str("document_id"))
                    if (method == "PATCH" && "title" in body && doc >= 0 && tables.rows("documents")[doc].str("status") == "draft")
                        tables.rows("documents")[doc] = JsonObject(tables.rows("documents")[doc] + ("title" to titleOf(form!!)))
                }
                p.size == 3 && p[0] == "purchase-orders" && p[2] == "send" && method == "POST" -> send(request, p[1])
                p.size == 3 && p[0] == "documents" && p[2] == "send" && method == "POST" -> sendDocument(p[1])
                p.size == 4 && p[0] == "documents" && p[2] == "recipients" && p[3] == "remove" && method == "POST" -> removeRecipient(p[1], body.str("recipient_id"))
                p.size == 3 && p[0] == "purchase-orders" && p[2] == "create-invoice" && method == "POST" -> invoiceOf(request, p[1])
                p.size == 3 && p[0] == "purchase-orders" && p[2] == "pdf" && method == "GET" -> form(p[1])?.let {
                    MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(formPdf(it)))
                } ?: json(404, """{"error":"Not found"}""")
                p.size == 3 && p[0] == "documents" && p[2] in setOf("download", "certificate") && method == "GET" -> documentPdf(p[1], p[2] == "certificate")
                else -> null
            }
        }
    }

    /** The documents sent to the caller (each with the caller's recipient row): not drafts, not cancelled. */
    private fun received(request: RecordedRequest): List<Pair<JsonObject, JsonObject>> {
        val email = Tables.text(tables.byId("profiles", auth.userId(request))?.get("email")) ?: return emptyList()
        return tables.rows("recipients").filter { Tables.text(it["email"]).equals(email, true) && Tables.text(it["status"]) != "pending" }
            .mapNotNull { r -> tables.byId("documents", Tables.text(r["document_id"]))?.let { it to r } }
            .filter { (d, _) -> Tables.text(d["status"]) !in setOf("draft", "cancelled") }
    }

    private fun sender(d: JsonObject) = tables.byId("profiles", Tables.text(d["owner_id"]))

    private fun receivedItem(d: JsonObject, r: JsonObject) = buildJsonObject {
        put("id", d["id"] ?: JsonNull); put("title", d["title"] ?: JsonNull); put("status", d["status"] ?: JsonNull)
        put("senderName", sender(d)?.get("full_name") ?: JsonNull); put("senderEmail", sender(d)?.get("email") ?: JsonNull)
        put("recipientStatus", r["status"] ?: JsonNull); put("signingToken", r["signing_token"] ?: JsonNull)
        put("signedAt", r["signed_at"] ?: JsonNull); put("createdAt", d["created_at"] ?: JsonNull)
    }

    /** A received document as its page reads it: the document, its signers and audit trail, the caller's own row, the sender. */
    private fun receivedDocument(request: RecordedRequest, id: String): MockResponse? {
        if (store["api.example/api/documents/received/$id"] is JsonObject) return null
        val (d, me) = received(request).firstOrNull { Tables.text(it.first["id"]) == id } ?: return json(404, """{"error":"Not found"}""")
        return json(200, buildJsonObject {
            put("document", d); put("currentRecipient", me)
            put("recipients", JsonArray(tables.rows("recipients").filter { Tables.text(it["document_id"]) == id }))
            put("auditLogs", JsonArray(tables.rows("audit_logs").filter { Tables.text(it["document_id"]) == id }
                .sortedByDescending { Tables.text(it["created_at"]) }))
            put("senderName", sender(d)?.get("full_name") ?: JsonNull); put("senderEmail", sender(d)?.get("email") ?: JsonNull)
        }.toString())
    }

    private val invalid get() = json(404, """{"error":"This signing link is invalid or has expired."}""")

    private fun recipientByToken(token: String) = tables.rows("recipients").indexOfFirst { Tables.text(it["signing_token"]) == token }

    /** The stored page (the resource store answers it), or one built from the recipient's rows. */
    private fun signingPage(token: String): MockResponse? {
        if (store["api.example/api/sign/$token"] is JsonObject) return null
        val recipient = tables.rows("recipients").getOrNull(recipientByToken(token)) ?: return invalid
        val document = tables.byId("documents", Tables.text(recipient["document_id"])) ?: return invalid
        val fields = tables.rows("signature_fields").filter { Tables.text(it["recipient_id"]) == Tables.text(recipient["id"]) }
        val file = Tables.text(document["file_path"])?.let { "documents/$it" }?.takeIf { storage.objects.containsKey(it) }
        return json(200, buildJsonObject {
            put("document", document); put("recipient", recipient); put("fields", JsonArray(fields))
            file?.let { put("pdfUrl", storage.downloadUrl(it)) }
        }.toString())
    }

    /** Marks the link's recipient signed; the page's document completes once all its recipients have signed. */
    private fun sign(token: String): MockResponse {
        val key = "api.example/api/sign/$token"
        val page = store[key] as? JsonObject
        val i = recipientByToken(token)
        if (page == null && i < 0) return invalid
        val cancelled = if (i >= 0) tables.byId("documents", Tables.text(tables.rows("recipients")[i]["document_id"])) else page?.get("document") as? JsonObject
        if (Tables.text(cancelled?.get("status")) == "cancelled") return json(410, """{"error":"This document was cancelled by the sender."}""")
        val signed = mapOf("status" to JsonPrimitive("signed"), "signed_at" to now())
        if (page != null) {
            store[key] = JsonObject(page + ("recipient" to JsonObject(((page["recipient"] as? JsonObject) ?: JsonObject(emptyMap())) + signed)))
        }
        if (i >= 0) {
            val recipients = tables.rows("recipients")
            recipients[i] = JsonObject(recipients[i] + signed)
            val docId = Tables.text(recipients[i]["document_id"])
            val d = tables.indexById("documents", docId)
            if (d >= 0) audit(docId!!, recipients[i]["id"], "signed")
            if (d >= 0) completeIfSigned(docId!!)
        }
        return json(200, """{"success":true}""")
    }

    /** Completes document [docId] (and signs its order form) once it has recipients and every one has signed; whether it did. */
    private fun completeIfSigned(docId: String): Boolean {
        val d = tables.indexById("documents", docId)
        val left = tables.rows("recipients").filter { Tables.text(it["document_id"]) == docId }
        if (d < 0 || left.isEmpty() || left.any { Tables.text(it["status"]) != "signed" }) return false
        tables.rows("documents")[d] = JsonObject(tables.rows("documents")[d] + mapOf("status" to JsonPrimitive("completed"), "updated_at" to now()))
        audit(docId, null, "completed")
        val form = tables.rows("purchase_orders").indexOfFirst { it.str("document_id") == docId && it.str("doc_type") != "invoice" }
        if (form >= 0) tables.rows("purchase_orders")[form] = JsonObject(tables.rows("purchase_orders")[form] + ("status" to JsonPrimitive("signed")))
        return true
    }

    /** Takes recipient [recipientId] off sent document [docId]; answers whether that completed it (every signer left has signed). */
    private fun removeRecipient(docId: String, recipientId: String?): MockResponse {
        if (!tables.rows("recipients").removeAll { it.str("id") == recipientId && it.str("document_id") == docId }) return json(404, """{"error":"Not found"}""")
        return json(200, buildJsonObject { put("success", true); put("completed", completeIfSigned(docId)) }.toString())
    }

    /** The form with its `line_items`: those stored on it and the `purchase_order_line_items` rows added to it, each
     *  with its `product` row. */
    private fun form(id: String) = tables.byId("purchase_orders", id)?.let { po ->
        val stored = (po["line_items"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val lines = stored + tables.rows("purchase_order_line_items")
            .filter { Tables.text(it["purchase_order_id"]) == id && stored.none { s -> s.str("id") == it.str("id") } }
        JsonObject(po + ("line_items" to JsonArray(lines.map { l -> JsonObject(l + ("product" to (tables.byId("products", l.str("product_id")) ?: JsonNull))) })))
    }

    /** The order form or invoice drawn as the customer gets it: parties, products with the total, and signers. */
    private fun formPdf(po: JsonObject): ByteArray {
        val lines = (po["line_items"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        fun num(o: JsonObject, key: String) = Tables.text(o[key])?.toDoubleOrNull() ?: 0.0
        // A line without a name or price of its own shows its product's, as the form does.
        fun product(l: JsonObject) = l["product"] as? JsonObject ?: JsonObject(emptyMap())
        fun price(l: JsonObject) = Tables.text(l["unit_price"])?.toDoubleOrNull() ?: num(product(l), "price")
        val total = lines.sumOf { num(it, "quantity") * price(it) }
        val currency = po.str("currency") ?: "USD"
        val signers = (po["signers"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        return textPdf(listOfNotNull(
            po.str("title") ?: "Order Form", po.str("po_number")?.let { "No. $it" },
            "From: ${listOfNotNull(po.str("seller_company"), po.str("seller_name")).joinToString(", ").ifEmpty { "-" }}",
            "To: ${listOfNotNull(po.str("buyer_company"), po.str("buyer_name"), po.str("buyer_email")).joinToString(", ").ifEmpty { "-" }}",
        ) + lines.map { "${it.str("name") ?: product(it).str("name") ?: "Item"}: ${Tables.text(it["quantity"])?.removeSuffix(".0") ?: "1"} x ${"%.2f".format(price(it))}" } +
            "Total: ${"%.2f".format(total)} $currency" +
            signers.map { "Signature (${it.str("side") ?: "buyer"}): ${it.str("name") ?: ""} ${it.str("email") ?: ""}".trim() })
    }

    /** A document's file (its stored PDF, else its form's), or its certificate: its `audit_logs` rows, each when and by whom. */
    private fun documentPdf(id: String, certificate: Boolean): MockResponse {
        val d = tables.byId("documents", id) ?: return json(404, """{"error":"Not found"}""")
        val pdf = if (certificate) textPdf(listOf("Audit Trail Certificate", d.str("title") ?: "Document") + tables.rows("audit_logs")
            .filter { it.str("document_id") == id }.sortedBy { it.str("created_at") }.map { a -> tables.byId("recipients", a.str("recipient_id"))
                .let { r -> listOfNotNull(a.str("created_at"), a.str("action"), r?.str("name"), r?.str("email")).joinToString(" ") } })
        else storage.objects["documents/${d.str("file_path")}"]?.bytes ?: form(d.str("purchase_order_id").orEmpty())?.let(::formPdf)
        return pdf?.let { MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(it)) } ?: json(404, """{"error":"Not found"}""")
    }

    /** A document's activity entry (`audit_logs`), as its Activity card and a received document's trail read them. */
    private fun audit(docId: String, recipientId: JsonElement?, action: String) = tables.insert("audit_logs", mapOf(
        "document_id" to JsonPrimitive(docId), "recipient_id" to (recipientId ?: JsonNull), "action" to JsonPrimitive(action), "created_at" to now()))

    /** Marks a prepared document sent; each recipient not yet sent gets its signing link's token. */
    private fun sendDocument(id: String): MockResponse {
        val d = tables.indexById("documents", id)
        if (d < 0) return json(404, """{"error":"Not found"}""")
        tables.rows("documents")[d] = JsonObject(tables.rows("documents")[d] + mapOf("status" to JsonPrimitive("sent"), "updated_at" to now()))
        val rows = tables.rows("recipients")
        for (i in rows.indices) if (Tables.text(rows[i]["document_id"]) == id && Tables.text(rows[i]["status"]) == "pending") {
            rows[i] = JsonObject(rows[i] + mapOf("status" to JsonPrimitive("sent"),
                "signing_token" to JsonPrimitive(Tables.text(rows[i]["signing_token"]) ?: UUID.randomUUID().toString())))
            audit(id, rows[i]["id"], "sent")
        }
        return json(200, """{"success":true}""")
    }

    /** A new form, in its creator's workspace (whose entities its sheet offers), with its draft document: listed among
     *  the contracts, where it opens the form, until the form is sent. */
    private fun draft(request: RecordedRequest, body: JsonObject): JsonObject {
        val owner = auth.userId(request)
        val workspace = tables.byId("profiles", owner)?.get("workspace_id") ?: JsonNull
        val doc = tables.insert("documents", mapOf("title" to titleOf(body),
            "status" to JsonPrimitive("draft"), "visibility" to JsonPrimitive("workspace"),
            "owner_id" to (owner?.let(::JsonPrimitive) ?: JsonNull), "workspace_id" to workspace))
        val po = tables.insert("purchase_orders", mapOf("workspace_id" to workspace, "document_id" to doc["id"]!!) + body)
        tables.rows("documents")[tables.indexById("documents", doc.str("id"))] = JsonObject(doc + ("purchase_order_id" to po["id"]!!))
        return po
    }

    /** A signed order form's invoice: a new draft (as [draft] makes one) to its customer, from its seller, in its currency and tax, with its lines. */
    private fun invoiceOf(request: RecordedRequest, id: String): MockResponse {
        val po = form(id) ?: return json(404, """{"error":"Not found"}""")
        val invoice = draft(request, JsonObject(po.filterKeys { it.startsWith("buyer_") || it.startsWith("seller_") || it == "currency" || it == "tax_rate" } +
            mapOf("doc_type" to JsonPrimitive("invoice"), "status" to JsonPrimitive("draft"))))
        (po["line_items"] as JsonArray).forEach { l -> tables.insert("purchase_order_line_items", (l as JsonObject) - "id" - "product" + ("purchase_order_id" to invoice["id"]!!)) }
        return json(200, invoice.toString())
    }

    /** A form's title, else its kind's ("Invoice" or "Order Form"), as its document is titled. */
    private fun titleOf(form: JsonObject) = JsonPrimitive(form.str("title") ?: if (form.str("doc_type") == "invoice") "Invoice" else "Order Form")

    /** Marks the form sent and gives it its document (a re-send sends the same one again). */
    private fun send(request: RecordedRequest, id: String): MockResponse {
        val forms = tables.rows("purchase_orders")
        val i = tables.indexById("purchase_orders", id)
        if (i < 0) return json(404, """{"error":"Not found"}""")
        val po = forms[i]
        val invoice = po.str("doc_type") == "invoice"
        val kept = tables.byId("documents", po.str("document_id"))
        val docId = kept?.takeIf { it.str("status") != "draft" }?.str("id") ?: run {
            val owner = auth.userId(request)
            // The form's draft document, when it has one, is the one sent (with the visibility and email given it).
            val doc = kept?.let { JsonObject(it + mapOf("title" to titleOf(po),
                "status" to JsonPrimitive("sent"))) } ?: tables.insert("documents", mapOf(
                "title" to titleOf(po),
                "status" to JsonPrimitive("sent"), "visibility" to JsonPrimitive("workspace"),
                "owner_id" to (owner?.let(::JsonPrimitive) ?: JsonNull),
                "workspace_id" to (po["workspace_id"] ?: JsonNull), "purchase_order_id" to JsonPrimitive(id),
            ))
            val docId = doc.str("id")!!
            // The form's PDF as sent is the document's file, which its signers open.
            val path = "${owner ?: "forms"}/$docId.pdf"
            storage.objects["documents/$path"] = Storage.Object(formPdf(form(id)!!), "application/pdf")
            tables.rows("documents")[tables.indexById("documents", docId)] = JsonObject(doc + ("file_path" to JsonPrimitive(path)))
            val signers = if (invoice) emptyList() else (po["signers"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                .filter { it.str("email").orEmpty().contains("@") }
            val people = signers.ifEmpty { listOf(JsonObject(mapOf("name" to (po["buyer_name"] ?: JsonNull), "email" to (po["buyer_email"] ?: JsonNull)))) }
            people.forEachIndexed { n, s ->
                val recipient = tables.insert("recipients", mapOf(
                    "document_id" to JsonPrimitive(docId), "name" to JsonPrimitive(s.str("name") ?: s.str("email").orEmpty()),
                    "email" to (s["email"] ?: JsonNull), "status" to JsonPrimitive("sent"), "signing_order" to JsonPrimitive(n + 1),
                    "signing_token" to JsonPrimitive(UUID.randomUUID().toString()),
                ))
                audit(docId, recipient["id"], "sent")
                // An order form's signer signs by dating their block at the foot of the form (stamped when they sign).
                if (!invoice) tables.insert("signature_fields", mapOf(
                    "document_id" to JsonPrimitive(docId), "recipient_id" to recipient["id"]!!, "type" to JsonPrimitive("date"),
                    "page_number" to JsonPrimitive(1), "x_position" to JsonPrimitive(320), "y_position" to JsonPrimitive(560 + 60 * n),
                    "width" to JsonPrimitive(140), "height" to JsonPrimitive(40), "required" to JsonPrimitive(true), "auto_date" to JsonPrimitive(true),
                ))
            }
            docId
        }
        val d = tables.indexById("documents", docId)
        if (Tables.text(tables.rows("documents")[d]["status"]) != "completed") {
            tables.rows("documents")[d] = JsonObject(tables.rows("documents")[d] + mapOf("status" to JsonPrimitive("sent"), "updated_at" to now()))
        }
        forms[i] = JsonObject(po + mapOf("status" to JsonPrimitive("sent"), "sent_at" to now(), "document_id" to JsonPrimitive(docId)))
        return json(200, buildJsonObject { put("success", true); put("document_id", docId) }.toString())
    }
}
