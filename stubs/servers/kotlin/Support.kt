// Stand-in for the support parts of the product API (api.example), not the real server: tickets and their
// stages, categories and SLA statuses, comments and attached assets of any record, custom field definitions and values,
// partners, and invoice PDFs.
// The workspace's support settings are its support_settings row, answered with the mailboxes the mail settings hold as connected;
// a new ticket without a category or assignee takes its default_category_id (and that category's SLA) and default_assignee_user_id.
// A ticket's category changed sets its sla_due_at anew: its created_at plus the new category's sla_hours, none without.
// Each works on the PostgREST stand-in's tables, so the app's direct table reads see these writes. Referral
// traffic (clicks, sign-ups, intros) is not tracked here: those counts answer 0.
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
import java.time.Instant
import java.util.UUID

class SupportApi(private val tables: Tables, private val auth: AuthStandIn, private val store: MutableMap<String, JsonElement>) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val parts = path.removePrefix("/api/").trim('/').split('/')
        return synchronized(tables) {
            when (parts[0]) {
                "tickets" -> tickets(request, method, body)
                "ticket-stages" -> if (method == "GET") ok("stages", JsonArray(tables.rows("ticket_stages").sortedBy { num(it["sort_order"]) })) else null
                "ticket-sla-statuses" -> if (method == "GET") ok("statuses", JsonArray(tables.rows("ticket_sla_statuses"))) else null
                "ticket-categories" -> crud(request, method, body, "ticket_categories", "categories", "category", null)
                "comments" -> comments(request, method, body, parts.getOrNull(1))
                "custom-fields" -> if (parts.getOrNull(1) == "values") customValues(request, method, body)
                    else if (method == "PATCH" && parts.size == 1) customField(body) else null
                "entity-assets" -> crud(request, method, body, "entity_assets", "assets", "asset", parts.getOrNull(1))
                "invoices" -> if (method == "GET" && parts.size == 3 && parts[2] == "pdf") invoicePdf(parts[1]) else null
                "partners" -> partners(method, body, parts.drop(1))
                "support" -> if (parts.drop(1) == listOf("settings")) settings(request, method, body) else null
                else -> null
            }
        }
    }

    /** The caller's workspace's support settings, its `support_settings` row (a PATCH keeps the keys it sends), answered with
     *  `connectedMailboxes`: the accounts the mail settings hold as connected at /api/<provider>/status ({id, provider, email}). */
    private fun settings(request: RecordedRequest, method: String, body: JsonObject): MockResponse? {
        val ws = tables.byId("profiles", auth.userId(request) ?: return json(401, """{"error":"Not signed in"}"""))?.get("workspace_id") ?: JsonNull
        val rows = tables.rows("support_settings")
        val i = rows.indexOfFirst { it["workspace_id"] == ws }
        val kept = if (i >= 0) rows[i] else JsonObject(mapOf("workspace_id" to ws))
        val settings = when (method) {
            "GET" -> kept
            "PATCH" -> JsonObject(kept + (body - "workspace_id")).also { if (i >= 0) rows[i] = it else rows += it }
            else -> return null
        }
        return json(200, JsonObject(mapOf("settings" to settings, "connectedMailboxes" to JsonArray(connectedMailboxes(store)))).toString())
    }

    // ---- tickets ----

    private fun tickets(request: RecordedRequest, method: String, body: JsonObject): MockResponse? {
        val rows = tables.rows("support_tickets")
        val now = JsonPrimitive(Instant.now().toString())
        val url = request.requestUrl!!
        return when (method) {
            "GET" -> {
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 50
                val page = url.queryParameter("page")?.toIntOrNull() ?: 0
                val sorted = rows.sortedByDescending { Tables.text(it["created_at"]).orEmpty() }
                json(200, buildJsonObject {
                    put("tickets", JsonArray(sorted.drop(page * limit).take(limit).map(::ticket)))
                    put("total", sorted.size)
                }.toString())
            }
            "POST" -> {
                if (Tables.text(body["subject"]).isNullOrBlank()) return json(400, """{"error":"Subject is required"}""")
                val stages = tables.rows("ticket_stages").sortedBy { num(it["sort_order"]) }
                val stage = Tables.text(body["stage"]) ?: Tables.text(stages.firstOrNull { Tables.text(it["is_terminal"]) != "true" }?.get("value")) ?: "new"
                val user = auth.userId(request)
                val ws = tables.byId("profiles", user)?.get("workspace_id") ?: JsonNull
                // Settings > Support's defaults give a new ticket the category and assignee it comes without.
                val defaults = tables.rows("support_settings").firstOrNull { it["workspace_id"] == ws }
                val category = Tables.text(body["category_id"]) ?: Tables.text(defaults?.get("default_category_id"))
                val row = JsonObject(
                    mapOf(
                        "id" to JsonPrimitive(UUID.randomUUID().toString()),
                        "ticket_number" to JsonPrimitive((rows.maxOfOrNull { num(it["ticket_number"]) } ?: 0.0).toInt() + 1),
                        "stage" to JsonPrimitive(stage), "priority" to JsonPrimitive("medium"), "source" to JsonPrimitive("manual"),
                        "sla_due_at" to slaDue(category, Instant.now()),
                        "category_id" to (category?.let(::JsonPrimitive) ?: JsonNull), "assignee_user_id" to (defaults?.get("default_assignee_user_id") ?: JsonNull),
                        "workspace_id" to ws, "created_by" to (user?.let(::JsonPrimitive) ?: JsonNull),
                        "created_at" to now, "updated_at" to now, "last_activity_at" to now,
                    ) + body.filterValues { it !is JsonNull },
                )
                rows += row
                activity(row, "created", user)
                ok("ticket", ticket(row))
            }
            "PATCH" -> {
                val id = Tables.text(body["id"]) ?: url.queryParameter("id")
                val i = tables.indexById("support_tickets", id)
                if (i < 0) return json(404, """{"error":"Ticket not found"}""")
                val stageChanged = body["stage"] != null && Tables.text(body["stage"]) != Tables.text(rows[i]["stage"])
                // A new category sets the SLA due: the ticket's creation plus that category's hours (none without).
                val due = if (!body.containsKey("category_id") || Tables.text(body["category_id"]) == Tables.text(rows[i]["category_id"])) emptyMap()
                    else mapOf("sla_due_at" to slaDue(Tables.text(body["category_id"]), Instant.parse(Tables.text(rows[i]["created_at"]))))
                rows[i] = JsonObject(rows[i] + (body - "id") + due + mapOf("updated_at" to now, "last_activity_at" to now))
                activity(rows[i], if (stageChanged) "status_changed" else "updated", auth.userId(request))
                ok("ticket", ticket(rows[i]))
            }
            "DELETE" -> {
                val id = url.queryParameter("id")
                if (!rows.removeAll { Tables.text(it["id"]) == id }) return json(404, """{"error":"Ticket not found"}""")
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    /** The backend's activity log row for a ticket write. */
    private fun activity(ticket: JsonObject, action: String, user: String?) {
        tables.rows("activity_logs") += buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("entity_type", "ticket"); put("entity_id", Tables.text(ticket["id"]))
            put("action", action); put("actor_id", user); put("workspace_id", ticket["workspace_id"] ?: JsonNull)
            put("metadata", buildJsonObject { put("subject", Tables.text(ticket["subject"])) }); put("created_at", Instant.now().toString())
        }
    }

    /** A ticket row with its requester, company and category, as the API embeds them. */
    private fun ticket(row: JsonObject): JsonObject {
        fun pick(table: String, id: JsonElement?, vararg keys: String): JsonElement =
            tables.byId(table, Tables.text(id))?.let { r -> JsonObject(r.filterKeys { it in keys }) } ?: JsonNull
        return JsonObject(
            row + mapOf(
                "requester" to pick("contacts", row["requester_contact_id"], "id", "name", "image_url", "email"),
                "company" to pick("companies", row["company_id"], "id", "name", "logo_url", "domain"),
                "category" to pick("ticket_categories", row["category_id"], "id", "name", "color", "sla_hours"),
            ),
        )
    }

    // ---- lists by table: categories, assets ----

    /** GET lists [table] (filtered by the query's fields) as {plural: [...]}; POST adds, PATCH (id in the body or
     *  path) updates, DELETE (?id= or path) removes; a written row comes back as {singular: row}. */
    private fun crud(request: RecordedRequest, method: String, body: JsonObject, table: String, plural: String, singular: String, pathId: String?): MockResponse? {
        val url = request.requestUrl!!
        val rows = tables.rows(table)
        val now = JsonPrimitive(Instant.now().toString())
        val id = pathId ?: Tables.text(body["id"]) ?: url.queryParameter("id")
        return when (method) {
            "GET" -> {
                val fields = url.queryParameterNames - setOf("limit", "page")
                ok(plural, JsonArray(rows.filter { r -> fields.all { Tables.text(r[it]) == url.queryParameter(it) } }))
            }
            "POST" -> {
                val row = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to now) + body +
                    mapOf("created_by" to (auth.userId(request)?.let(::JsonPrimitive) ?: JsonNull)))
                rows += row
                ok(singular, row)
            }
            else -> tables.write(method, table, id, body, singular)
        }
    }

    // ---- custom field values ----

    /** A record's custom field values, one `custom_field_values` row per field (what get_record_custom_fields
     *  reads): GET lists the record's rows, POST sets one field's value. */
    private fun customValues(request: RecordedRequest, method: String, body: JsonObject): MockResponse? {
        val rows = tables.rows("custom_field_values")
        return when (method) {
            "GET" -> json(200, JsonArray(rows.filter { Tables.text(it["entity_id"]) == request.requestUrl!!.queryParameter("entity_id") }).toString())
            "POST" -> {
                val entity = Tables.text(body["entity_id"]); val field = Tables.text(body["field_id"])
                if (entity == null || field == null) return json(400, """{"error":"entity_id and field_id are required"}""")
                val i = rows.indexOfFirst { Tables.text(it["entity_id"]) == entity && Tables.text(it["field_id"]) == field }
                val row = JsonObject(
                    mapOf("id" to (rows.getOrNull(i)?.get("id") ?: JsonPrimitive(UUID.randomUUID().toString()))) +
                        mapOf("entity_id" to JsonPrimitive(entity), "field_id" to JsonPrimitive(field), "value" to (body["value"] ?: JsonNull),
                            "updated_at" to JsonPrimitive(Instant.now().toString())),
                )
                if (i >= 0) rows[i] = row else rows += row
                ok("value", row)
            }
            else -> null
        }
    }

    /** A field's definition changed (its options, name): the `custom_field_definitions` row by the body's `id`,
     *  answered as {field}. */
    private fun customField(body: JsonObject): MockResponse {
        val rows = tables.rows("custom_field_definitions")
        val i = rows.indexOfFirst { Tables.text(it["id"]) == Tables.text(body["id"]) }
        if (i < 0) return json(404, """{"error":"Not found"}""")
        rows[i] = JsonObject(rows[i] + (body - "id"))
        return ok("field", rows[i])
    }

    // ---- comments ----

    private fun comments(request: RecordedRequest, method: String, body: JsonObject, pathId: String?): MockResponse? {
        val url = request.requestUrl!!
        val rows = tables.rows("comments")
        if (method == "GET" && pathId == null) {
            val list = rows.filter {
                Tables.text(it["entity_type"]) == url.queryParameter("entity_type") && Tables.text(it["entity_id"]) == url.queryParameter("entity_id")
            }.sortedBy { Tables.text(it["created_at"]).orEmpty() }
            val owners = list.mapNotNull { Tables.text(it["owner_id"]) }.toSet()
            return json(200, buildJsonObject {
                put("comments", JsonArray(list))
                put("authors", JsonArray(tables.rows("profiles").filter { Tables.text(it["id"]) in owners }.map { p ->
                    JsonObject(p.filterKeys { it in setOf("id", "full_name", "email", "avatar_url") } + ("name" to (p["full_name"] ?: JsonNull)))
                }))
            }.toString())
        }
        if (method == "POST" && pathId == null) {
            if (Tables.text(body["body"]).isNullOrBlank()) return json(400, """{"error":"Comment body is required"}""")
            val now = JsonPrimitive(Instant.now().toString())
            val row = JsonObject(
                mapOf(
                    "id" to JsonPrimitive(UUID.randomUUID().toString()), "owner_id" to (auth.userId(request)?.let(::JsonPrimitive) ?: JsonNull),
                    "author_id" to (auth.userId(request)?.let(::JsonPrimitive) ?: JsonNull),
                    "parent_comment_id" to JsonNull, "resolved_at" to JsonNull, "created_at" to now, "updated_at" to now,
                ) + body,
            )
            rows += row
            return ok("comment", row)
        }
        return crud(request, method, body, "comments", "comments", "comment", pathId)
    }

    // ---- invoices ----

    /** The invoice as a one-page PDF of its lines (number, customer, amounts, dates). */
    private fun invoicePdf(id: String): MockResponse {
        val inv = tables.byId("stripe_invoices", id)
            ?: return json(404, """{"error":"Invoice not found"}""")
        val company = tables.byId("companies", Tables.text(inv["company_id"]))
        val currency = (Tables.text(inv["currency"]) ?: "usd").uppercase()
        fun money(key: String) = inv[key]?.let { Tables.text(it) }?.toDoubleOrNull()?.let { "%.2f %s".format(it / 100, currency) } ?: "-"
        val lines = listOf(
            "Invoice ${Tables.text(inv["number"]) ?: id}",
            "Billed to: ${Tables.text(company?.get("name")) ?: "-"}",
            Tables.text(inv["description"]) ?: "",
            "Amount due: ${money("amount_due")}",
            "Amount paid: ${money("amount_paid")}",
            "Status: ${Tables.text(inv["status"]) ?: "-"}",
            "Due: ${Tables.text(inv["due_date"]) ?: "-"}   Paid: ${Tables.text(inv["paid_at"]) ?: "-"}",
        )
        return MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(textPdf(lines)))
    }


    // ---- partners ----

    /** Partners are the companies and contacts marked `is_partner`; their accounts are the companies whose
     *  `assigned_partner_id` names them, and their deals those accounts' deals. */
    private fun partners(method: String, body: JsonObject, rest: List<String>): MockResponse? {
        val companies = tables.rows("companies")
        val contacts = tables.rows("contacts")
        return when {
            method == "GET" && rest.isEmpty() -> {
                val list = (companies.map { "company" to it } + contacts.map { "contact" to it })
                    .filter { Tables.text(it.second["is_partner"]) == "true" }.map { (type, row) -> partnerRow(type, row) }
                fun sum(key: String) = list.sumOf { num(it[key]) }
                json(200, buildJsonObject {
                    put("kpis", buildJsonObject {
                        put("partners", list.size); put("intros", sum("intros")); put("signups", sum("signups"))
                        put("deals", sum("deals")); put("won_revenue", sum("revenue")); put("commission", sum("commission"))
                    })
                    put("partners", JsonArray(list))
                }.toString())
            }
            method == "GET" && rest.size == 1 -> {
                val (type, row) = tables.byId("companies", rest[0])?.let { "company" to it }
                    ?: tables.byId("contacts", rest[0])?.let { "contact" to it }
                    ?: return json(404, """{"error":"Partner not found"}""")
                val summary = partnerRow(type, row)
                val deals = deals(accounts(rest[0]))
                val operators = operators(type, row)
                json(200, buildJsonObject {
                    put("partner", JsonObject(summary + (row.filterKeys { it in setOf("email", "job_title", "terms", "ref_code") })))
                    put("operators", JsonArray(operators.map { JsonObject(it + mapOf("intros" to JsonPrimitive(0), "deals" to JsonPrimitive(0))) }))
                    put("team_size", operators.size)
                    put("intros", JsonArray(emptyList()))
                    put("deals", JsonArray(deals.map { d ->
                        JsonObject(d.filterKeys { it in setOf("id", "name", "stage", "created_at") } + ("value" to (d["amount"] ?: JsonPrimitive(0))))
                    }))
                    put("assigned_accounts", JsonArray(accounts(rest[0]).map { a -> JsonObject(a.filterKeys { it in setOf("id", "name", "domain", "logo_url", "status") }) }))
                    put("referrals", buildJsonObject { put("clicks", 0); put("signups", 0); put("recent_signups", JsonArray(emptyList())) })
                    put("kpis", buildJsonObject {
                        put("intros", 0); put("active_deals", deals.count { !won(it) && !lost(it) }); put("won_deals", deals.count(::won))
                        put("revenue", deals.sumOf { num(it["amount"]) }); put("won_revenue", summary["revenue"]!!); put("commission", summary["commission"]!!)
                    })
                }.toString())
            }
            method == "POST" && rest.isEmpty() -> {
                val (table, id) = Tables.text(body["companyId"])?.let { "companies" to it }
                    ?: Tables.text(body["contactId"])?.let { "contacts" to it } ?: return json(400, """{"error":"companyId or contactId is required"}""")
                val rows = tables.rows(table)
                val i = tables.indexById(table, id).takeIf { it >= 0 } ?: return json(404, """{"error":"Not found"}""")
                val on = Tables.text(body["isPartner"]) != "false"
                var row = JsonObject(rows[i] + ("is_partner" to JsonPrimitive(on)))
                if (Tables.text(body["createLink"]) == "true" && Tables.text(row["ref_code"]) == null) {
                    row = JsonObject(row + ("ref_code" to JsonPrimitive(UUID.randomUUID().toString().take(8))))
                }
                rows[i] = row
                ok("partner", row)
            }
            method == "PATCH" && rest.size == 2 && rest[1] == "ref-code" -> {
                val code = Tables.text(body["code"])?.trim()?.takeIf { it.isNotEmpty() } ?: return json(400, """{"error":"A code is required"}""")
                if (companies.any { Tables.text(it["ref_code"]) == code && Tables.text(it["id"]) != rest[0] }) return json(409, """{"error":"That code is taken"}""")
                val i = tables.indexById("companies", rest[0]).takeIf { it >= 0 } ?: return json(404, """{"error":"Partner not found"}""")
                companies[i] = JsonObject(companies[i] + ("ref_code" to JsonPrimitive(code)))
                ok("partner", companies[i])
            }
            else -> null
        }
    }

    private fun partnerRow(type: String, row: JsonObject): JsonObject {
        val id = Tables.text(row["id"])!!
        val deals = deals(accounts(id))
        val revenue = deals.filter(::won).sumOf { num(it["amount"]) }
        val share = (row["rev_share_pct"] ?: row["rate_pct"])?.let { num(it) } ?: 0.0
        return JsonObject(
            row.filterKeys { it in setOf("id", "name", "domain", "logo_url", "image_url", "territory", "sales_role", "intro_fee", "rev_share_pct", "rate_pct") } +
                mapOf(
                    "type" to JsonPrimitive(type), "operators" to JsonArray(operators(type, row)),
                    "signups" to JsonPrimitive(0), "intros" to JsonPrimitive(0), "accounts" to JsonPrimitive(accounts(id).size),
                    "deals" to JsonPrimitive(deals.size), "deals_won" to JsonPrimitive(deals.count(::won)), "plans" to JsonPrimitive(0),
                    "revenue" to JsonPrimitive(revenue), "commission" to JsonPrimitive(revenue * share / 100),
                ),
        )
    }

    private fun operators(type: String, row: JsonObject): List<JsonObject> =
        if (type != "company") emptyList()
        else tables.rows("contacts").filter { Tables.text(it["company_id"]) == Tables.text(row["id"]) }
            .map { c -> JsonObject(c.filterKeys { it in setOf("id", "name", "image_url", "job_title", "email") }) }

    private fun accounts(partnerId: String) = tables.rows("companies").filter { Tables.text(it["assigned_partner_id"]) == partnerId }

    private fun deals(accounts: List<JsonObject>): List<JsonObject> {
        val ids = accounts.mapNotNull { Tables.text(it["id"]) }.toSet()
        val dealIds = tables.rows("deal_companies").filter { Tables.text(it["company_id"]) in ids }.mapNotNull { Tables.text(it["deal_id"]) }.toSet()
        return tables.rows("deals").filter { Tables.text(it["id"]) in dealIds }
    }

    private fun won(deal: JsonObject) = Tables.text(deal["stage"]).orEmpty().let { it == "won" || it == "closed_won" }
    private fun lost(deal: JsonObject) = Tables.text(deal["stage"]).orEmpty().let { it == "lost" || it == "closed_lost" }

    private fun num(v: JsonElement?): Double = Tables.text(v)?.toDoubleOrNull() ?: 0.0

    /** A ticket's SLA due: [from] plus its category's hours, none for a category without them (or no category). */
    private fun slaDue(categoryId: String?, from: Instant): JsonElement =
        tables.byId("ticket_categories", categoryId)?.let { num(it["sla_hours"]) }?.takeIf { it > 0 }
            ?.let { JsonPrimitive(from.plusSeconds((it * 3600).toLong()).toString()) } ?: JsonNull
}

/** The accounts the mail settings hold as connected at /api/<provider>/status, Gmail's then Outlook's, as {id, provider, email}. */
internal fun connectedMailboxes(store: Map<String, JsonElement>): List<JsonObject> = listOf("gmail", "outlook").flatMap { provider ->
    ((store["api.example/api/$provider/status"] as? JsonObject)?.get("accounts") as? JsonArray).orEmpty().map { it as JsonObject }
        .map { JsonObject(mapOf("id" to (it["id"] ?: JsonNull), "provider" to JsonPrimitive(provider), "email" to (it["email"] ?: JsonNull))) }
}

/** `{key: value}` with 200, the answer of the support and growth paths. */
internal fun ok(key: String, value: JsonElement) = json(200, JsonObject(mapOf(key to value)).toString())

/** PATCH/PUT merges [body] into the row of [table] with [id] and answers it as {singular: row}; DELETE removes it;
 *  404 when there is no such row; null for other methods. */
internal fun Tables.write(method: String, table: String, id: String?, body: JsonObject, singular: String): MockResponse? {
    val rows = rows(table)
    val i = indexById(table, id)
    if (i < 0) return if (method == "PATCH" || method == "PUT" || method == "DELETE") json(404, """{"error":"Not found"}""") else null
    return when (method) {
        "PATCH", "PUT" -> {
            rows[i] = JsonObject(rows[i] + (body - "id") + ("updated_at" to JsonPrimitive(Instant.now().toString())))
            ok(singular, rows[i])
        }
        "DELETE" -> {
            rows.removeAt(i)
            json(200, """{"ok":true}""")
        }
        else -> null
    }
}

/** The time now, as the stand-ins stamp rows. */
internal fun now() = JsonPrimitive(Instant.now().toString())

/** Adds a row to [table]: a new id and both stamps, then [fields]; answers the row. */
internal fun Tables.insert(table: String, fields: Map<String, JsonElement>): JsonObject {
    val row = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to now(), "updated_at" to now()) + fields)
    rows(table) += row
    return row
}

/** A one-page PDF of [lines] in Helvetica, top to bottom (the stand-ins' drawn documents). */
internal fun textPdf(lines: List<String>): ByteArray {
    fun esc(s: String) = s.filter { it.code in 32..126 }.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val stream = "BT /F1 14 Tf 56 780 Td 20 TL " + lines.joinToString(" ") { "(${esc(it)}) Tj T*" } + " ET"
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    return pdfFile(objects)
}

/** A PDF file of [objects], numbered from 1 (the first the catalog), with its cross-reference table. */
fun pdfFile(objects: List<String>): ByteArray {
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
