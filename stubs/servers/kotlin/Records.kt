// Stand-in for the product API's record paths (api.example), not the real server: the people and company lists
// (/api/people|companies/page-data, status-counts, bulk), a person's experience and education (/api/experience,
// /api/education: the person_experiences and person_education rows), a record's activity (/api/activities: its activity_logs rows), a person's numbers (/api/contacts/<id>/phones), the contact search, the workspace search (/api/search, tickets, tasks, doc pages, calendar events, mail threads, the inbox's other conversations and order forms among its results)
// and the deal form's record options (/api/records/options) read and write the PostgREST stand-in's contacts and
// companies rows, so what the app lists is what the tables hold. The option lists (record statuses after the built-in
// ones, personas, departments, contact and company sources), the tags on records (entity_tags rows) and the custom
// field definitions (custom_field_definitions rows) are kept as tables of their own. An enrichment's snapshot of a
// record is kept, and its undo puts the snapshot's fields back on the row. A person merged into another (/api/contacts/merge)
// is deleted, their rows in other tables (by contact_id, a ticket's by requester_contact_id) and their tasks moved to the kept person. A person's export (/api/contacts/<id>/export)
// lists as possible duplicates the other people sharing their email or name.
package company.thetool.everything.standins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant

class RecordsApi(private val tables: Tables, private val store: MutableMap<String, JsonElement>, private val auth: AuthStandIn) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val url = request.requestUrl!!
        val method = request.method!!
        val parts = path.removePrefix("/api/").split('/')
        val table = when (parts[0]) { "people" -> "contacts"; "companies" -> "companies"; else -> null }
        return synchronized(tables) {
            when {
                method == "GET" && path == "/api/search" -> search(url.queryParameter("q").orEmpty(), url.queryParameter("limit")?.toIntOrNull() ?: 50, auth.userId(request))
                // A person's experience and education, from the tables the app writes them to.
                method == "GET" && (path == "/api/experience" || path == "/api/education") -> {
                    val rows = tables.rows(if (path == "/api/experience") "person_experiences" else "person_education")
                        .filter { Tables.text(it["contact_id"]) == url.queryParameter("contact_id") }
                    json(200, JsonArray(rows.sortedBy { Tables.text(it["sort_order"])?.toDoubleOrNull() ?: 0.0 }).toString())
                }
                // A record's activity: its activity_logs rows, newest first.
                method == "GET" && path == "/api/activities" -> json(200, JsonArray(tables.rows("activity_logs").filter { r ->
                    listOf("entity_type", "entity_id").all { Tables.text(r[it]) == url.queryParameter(it) } }.sortedByDescending { Tables.text(it["created_at"]) }).toString())
                // A person's numbers: their contact_phones rows.
                method == "GET" && parts.size == 3 && parts[0] == "contacts" && parts[2] == "phones" ->
                    json(200, JsonArray(tables.rows("contact_phones").filter { Tables.text(it["contact_id"]) == parts[1] }).toString())
                // A merge: the removed person's rows (by contact_id: emails, numbers, deals...; tickets by requester_contact_id) and
                // their tasks (the tasks stand-in's, in the resource store) become the kept person's, and the removed person goes.
                method == "POST" && path == "/api/contacts/merge" -> {
                    val keep = body["keepId"]; val gone = Tables.text(body["removeId"])
                    if (tables.byId("contacts", Tables.text(keep)) == null || !tables.rows("contacts").removeAll { Tables.text(it["id"]) == gone })
                        return@synchronized json(404, """{"error":"Not found"}""")
                    fun moved(r: JsonObject, k: String) = if (Tables.text(r[k]) == gone) JsonObject(r + (k to keep!!)) else r
                    tables.names().forEach { t -> tables.rows(t).replaceAll { r -> moved(moved(r, "contact_id"), "requester_contact_id") } }
                    (store["api.example/api/tasks"] as? JsonArray)?.let { store["api.example/api/tasks"] = JsonArray(it.map { t -> (t as? JsonObject)?.let { o -> moved(o, "contact_id") } ?: t }) }
                    json(200, """{"ok":true}""")
                }
                // A person's export: their row, and as its possible duplicates the other people with their email or name (any case), as the lists hold them.
                method == "GET" && parts.size == 3 && parts[0] == "contacts" && parts[2] == "export" -> {
                    val p = tables.byId("contacts", parts[1]) ?: return@synchronized json(404, """{"error":"Not found"}""")
                    fun same(o: JsonObject, k: String) = Tables.text(p[k])?.lowercase()?.let { it == Tables.text(o[k])?.lowercase() } == true
                    json(200, buildJsonObject { put("contact", p); put("duplicates", JsonArray(tables.rows("contacts").filter {
                        Tables.text(it["id"]) != parts[1] && (same(it, "email") || same(it, "name")) })) }.toString())
                }
                method == "GET" && path == "/api/contacts/search" -> json(200, JsonArray(matching("contacts", url.queryParameter("q").orEmpty())).toString())
                // The deal form's people and company pickers.
                method == "GET" && path == "/api/records/options" -> json(200, buildJsonObject {
                    val q = url.queryParameter("q").orEmpty()
                    fun picks(table: String, keys: Set<String>) = JsonArray(matching(table, q).map { JsonObject(it.filterKeys { k -> k in keys }) })
                    put("contactOptions", picks("contacts", setOf("id", "name", "email", "image_url")))
                    put("companyOptions", picks("companies", setOf("id", "name", "domain", "logo_url")))
                }.toString())
                parts[0] in optionTables -> options(request, optionTables.getValue(parts[0]), parts.getOrNull(1), body)
                // Tags on records: `entity_ids` answers each id's tags; POST puts a tag on the ids, DELETE takes it off one.
                path == "/api/tags/entities" -> tagsOnRecords(request, body)
                path == "/api/custom-fields" -> customFields(request, body)
                // An enrichment first keeps the record as it was (its snapshot, read back at the same path); undoing it
                // puts those fields back on the row and drops the snapshot.
                method == "POST" && parts.size >= 3 && parts[2] == "enrichment-snapshot" && parts[0] in setOf("contacts", "companies") -> {
                    val key = "api.example/api/${parts[0]}/${parts[1]}/enrichment-snapshot"
                    val list = tables.rows(parts[0])
                    val at = list.indexOfFirst { Tables.text(it["id"]) == parts[1] }
                    if (at < 0) return@synchronized json(404, """{"error":"Not found"}""")
                    if (parts.getOrNull(3) != "restore") store[key] = buildJsonObject { put("snapshot", list[at]) }
                    else {
                        val snapshot = (store.remove(key) as? JsonObject)?.get("snapshot") as? JsonObject ?: return@synchronized json(404, """{"error":"No snapshot"}""")
                        list[at] = JsonObject(list[at] + snapshot)
                    }
                    json(200, """{"ok":true}""")
                }
                table == null || parts.size != 2 -> null
                method == "GET" && parts[1] == "page-data" -> page(table, request)
                method == "GET" && parts[1] == "status-counts" -> json(200, buildJsonObject {
                    url.queryParameter("values").orEmpty().split(',').filter { it.isNotEmpty() }.forEach { v ->
                        put(v, tables.rows(table).count { (Tables.text(it["status"]) ?: "none") == v })
                    }
                }.toString())
                method == "POST" && parts[1] == "bulk" -> bulk(table, body)
                else -> null
            }
        }
    }

    /** Rows whose name, email or domain holds [q] (any case); all rows for a blank [q]. */
    private fun matching(table: String, q: String): List<JsonObject> {
        val term = q.trim().lowercase()
        return tables.rows(table).filter { row ->
            term.isEmpty() || listOf("name", "email", "domain").any { Tables.text(row[it])?.lowercase()?.contains(term) == true }
        }
    }

    private fun page(table: String, request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        var rows = matching(table, url.queryParameter("q").orEmpty())
        // Filter chips: field, comma-joined values; "is_none_of" keeps the others, any other operator the matches.
        // An unset status is "none", as status-counts counts it.
        url.queryParameter("filters")?.let { Json.parseToJsonElement(it).jsonArray }?.forEach { f ->
            val chip = f.jsonObject
            val field = Tables.text(chip["field"]) ?: return@forEach
            val values = Tables.text(chip["value"]).orEmpty().split(',').filter { it.isNotEmpty() }.toSet()
            val none = Tables.text(chip["operator"]) == "is_none_of"
            rows = rows.filter { ((Tables.text(it[field]) ?: "none".takeIf { field == "status" }) in values) != none }
        }
        val sort = url.queryParameter("sort") ?: "name"
        val byField = compareBy<JsonObject, String?>(nullsLast()) { Tables.text(it[sort])?.lowercase() }
        rows = rows.sortedWith(if (url.queryParameter("dir") == "desc") byField.reversed() else byField)
        if (url.queryParameter("idsOnly") == "1") {
            return json(200, buildJsonObject { put("ids", JsonArray(rows.map { it["id"]!! })) }.toString())
        }
        val size = url.queryParameter("pageSize")?.toIntOrNull() ?: 100
        val pageRows = rows.drop((url.queryParameter("page")?.toIntOrNull() ?: 0) * size).take(size)
        return json(200, buildJsonObject {
            put(table, JsonArray(pageRows.map { row -> if (table == "contacts") withCompany(row) else row }))
            put("total", rows.size)
            if (table == "companies") put("companyContacts", JsonObject(pageRows.associate { c ->
                Tables.text(c["id"])!! to JsonArray(tables.rows("contacts").filter { Tables.text(it["company_id"]) == Tables.text(c["id"]) }
                    .map { p -> buildJsonObject { put("name", p["name"] ?: JsonPrimitive("")); put("image_url", p["image_url"] ?: JsonPrimitive("")) } })
            }))
        }.toString())
    }

    private fun withCompany(person: JsonObject): JsonObject {
        val company = tables.byId("companies", Tables.text(person["company_id"])) ?: return person
        return JsonObject(person + ("company" to company))
    }

    /** `{scope: {kind: "ids", ids}, action: "delete" | "update", columns}` over the rows with those ids. */
    private fun bulk(table: String, body: JsonObject): MockResponse {
        val ids = (body["scope"]?.jsonObject?.get("ids") as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.toSet()
        val list = tables.rows(table)
        val hit = list.count { Tables.text(it["id"]) in ids }
        when (Tables.text(body["action"])) {
            "delete" -> list.removeAll { Tables.text(it["id"]) in ids }
            "update" -> {
                val columns = (body["columns"] as? JsonObject).orEmpty() + ("updated_at" to JsonPrimitive(Instant.now().toString()))
                list.replaceAll { if (Tables.text(it["id"]) in ids) JsonObject(it + columns) else it }
            }
            else -> return json(400, """{"error":"Unknown action"}""")
        }
        return json(200, buildJsonObject { put("ok", true); put("affected", hit) }.toString())
    }

    /** The workspace search: people, companies and deals whose name (or email, domain) holds [q], tickets whose subject does,
     *  tasks, doc pages, the caller's calendar events and mail threads whose title (summary, subject) does, the inbox's
     *  other conversations whose person's name does, and order forms and invoices whose title does. */
    private fun search(q: String, limit: Int, caller: String?): MockResponse {
        if (q.isBlank()) return json(200, """{"results":[]}""")
        val people = matching("contacts", q).map { p ->
            val company = withCompany(p)["company"] as? JsonObject
            buildJsonObject {
                put("type", "contact"); put("id", p["id"]!!); put("title", p["name"] ?: JsonPrimitive("")); put("href", "/people/${Tables.text(p["id"])}")
                p["job_title"]?.let { put("jobTitle", it) }
                company?.let { put("companyName", it["name"]!!); it["domain"]?.let { d -> put("companyDomain", d) } }
            }
        }
        val companies = matching("companies", q).map { c ->
            buildJsonObject {
                put("type", "company"); put("id", c["id"]!!); put("title", c["name"] ?: JsonPrimitive("")); put("href", "/companies/${Tables.text(c["id"])}")
                c["domain"]?.let { put("domain", it); put("subtitle", it) }
            }
        }
        val deals = matching("deals", q).map { d ->
            buildJsonObject { put("type", "deal"); put("id", d["id"]!!); put("title", d["name"] ?: JsonPrimitive("")); put("href", "/deals/${Tables.text(d["id"])}") }
        }
        val tickets = tables.rows("support_tickets").filter { Tables.text(it["subject"])?.lowercase()?.contains(q.trim().lowercase()) == true }.map { t ->
            buildJsonObject { put("type", "ticket"); put("id", t["id"]!!); put("title", t["subject"]!!); put("href", "/tickets/${Tables.text(t["id"])}") }
        }
        // Tasks, doc pages, calendar events and mail threads by their title (subject), each opening where the app shows it.
        fun holds(v: JsonElement?) = Tables.text(v)?.lowercase()?.contains(q.trim().lowercase()) == true
        fun listed(key: String, field: String? = null) =
            ((if (field == null) store[key] else (store[key] as? JsonObject)?.get(field)) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        fun hit(type: String, row: JsonObject, title: String, href: String) =
            buildJsonObject { put("type", type); put("id", row["id"]!!); put("title", row[title]!!); put("href", href) }
        val tasks = listed("api.example/api/tasks").filter { holds(it["title"]) }.map { hit("task", it, "title", "/tasks") }
        val docs = tables.rows("docs").filter { Tables.text(it["deleted_at"]) == null && holds(it["title"]) }
            .map { hit("doc", it, "title", "/docs/${Tables.text(it["id"])}") }
        // The caller's own events, as their calendar lists them.
        val meetings = listed("api.example/api/calendar/events").filter { e -> holds(e["summary"]) && onCalendarOf(e, caller) }.map { e ->
            val start = (e["start"] as? JsonObject)?.let { Tables.text(it["dateTime"]) ?: Tables.text(it["date"]) }
            hit("meeting", e, "summary", "/calendar?event=${Tables.text(e["id"])}" + (start?.let { "&date=${it.take(10)}" } ?: ""))
        }
        val emails = listed("api.example/api/gmail/threads", "threads").filter { holds(it["subject"]) }
            .map { hit("email", it, "subject", "/inbox?thread=${Tables.text(it["id"])}") }
        // The inbox's other conversations by whom they are with, and order forms and invoices by their title.
        val chats = listed("api.example/api/inbox/feed", "conversations").filter { it.str("channel") != "email" && holds(it["contact_name"]) }.map {
            hit(when (val c = it.str("channel")) { "linkedin", "whatsapp" -> "${c}_message"; else -> "message" }, it, "contact_name", "/inbox?openConvo=${it.str("id")}")
        }
        val orders = tables.rows("purchase_orders").filter { holds(it["title"]) }.map { hit("purchase_order", it, "title", "/purchase-orders/${it.str("id")}") }
        return json(200, buildJsonObject { put("results", JsonArray((people + companies + deals + tickets + tasks + docs + meetings + emails + chats + orders).take(limit))) }.toString())
    }

    /** The option lists (statuses, personas, departments, sources) by path, each a table of its own. */
    private val optionTables = mapOf(
        "record-statuses" to "record_statuses", "personas" to "personas", "departments" to "departments",
        "contact-sources" to "contact_sources", "company-sources" to "company_sources",
    )

    /** The built-in statuses, listed before the workspace's own. */
    private val defaultStatuses = listOf("none" to "No status", "prospect" to "Prospect", "active" to "Active", "inactive" to "Inactive", "customer" to "Customer", "churned" to "Churned")

    /** An option list: GET in order; POST makes one (its value from its label), `/reorder` orders them by
     *  `orderedIds`; PATCH (by the body's id) relabels or recolours one; DELETE (`?id=`) removes it. */
    private fun options(request: RecordedRequest, table: String, sub: String?, body: JsonObject): MockResponse {
        val rows = tables.rows(table)
        fun ordered() = rows.sortedBy { Tables.text(it["sort_order"])?.toDoubleOrNull() ?: 0.0 }
        return when (request.method) {
            "GET" -> json(200, JsonArray(
                (if (table == "record_statuses") defaultStatuses.map { (v, l) -> buildJsonObject { put("id", "default-$v"); put("value", v); put("label", l); put("color", "gray") } } else emptyList()) + ordered(),
            ).toString())
            "POST" -> if (sub == "reorder") {
                val ids = (body["orderedIds"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }
                rows.replaceAll { r -> ids.indexOf(Tables.text(r["id"])).takeIf { it >= 0 }?.let { JsonObject(r + ("sort_order" to JsonPrimitive(it))) } ?: r }
                json(200, """{"ok":true}""")
            } else {
                val label = Tables.text(body["label"])?.trim().orEmpty()
                if (label.isEmpty()) return json(400, """{"error":"A label is required"}""")
                val value = label.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
                if (rows.any { Tables.text(it["value"]) == value }) return json(409, """{"error":"That option already exists"}""")
                json(200, tables.insert(table, mapOf("value" to JsonPrimitive(value), "label" to JsonPrimitive(label),
                    "color" to (body["color"] ?: JsonPrimitive("gray")), "sort_order" to JsonPrimitive(rows.size))).toString())
            }
            "PATCH" -> {
                val at = tables.indexById(table, Tables.text(body["id"]))
                if (at < 0) return json(404, """{"error":"Not found"}""")
                rows[at] = JsonObject(rows[at] + body.filterKeys { it == "label" || it == "color" })
                json(200, rows[at].toString())
            }
            "DELETE" -> { rows.removeAll { Tables.text(it["id"]) == request.requestUrl!!.queryParameter("id") }; json(200, """{"ok":true}""") }
            else -> json(405, """{"error":"Method not allowed"}""")
        }
    }

    /** The `entity_tags` rows: which tag is on which record. */
    private fun tagsOnRecords(request: RecordedRequest, body: JsonObject): MockResponse {
        val url = request.requestUrl!!
        val links = tables.rows("entity_tags")
        return when (request.method) {
            "GET" -> json(200, JsonObject(url.queryParameter("entity_ids").orEmpty().split(',').filter { it.isNotEmpty() }.associateWith { id ->
                JsonArray(links.filter { Tables.text(it["entity_id"]) == id }.mapNotNull { tables.byId("tags", Tables.text(it["tag_id"])) })
            }).toString())
            "POST" -> {
                val tag = body["tag_id"] ?: return json(400, """{"error":"No tag"}""")
                (body["entity_ids"] as? JsonArray).orEmpty().forEach { id ->
                    if (links.none { it["entity_id"] == id && it["tag_id"] == tag }) tables.insert("entity_tags", mapOf("entity_type" to (body["entity_type"] ?: JsonNull), "entity_id" to id, "tag_id" to tag))
                }
                json(200, """{"ok":true}""")
            }
            "DELETE" -> {
                links.removeAll { Tables.text(it["entity_id"]) == url.queryParameter("entity_id") && Tables.text(it["tag_id"]) == url.queryParameter("tag_id") }
                json(200, """{"ok":true}""")
            }
            else -> json(405, """{"error":"Method not allowed"}""")
        }
    }

    /** The custom field definitions (`custom_field_definitions` rows): listed by `entity_type`, made, and changed by the body's id. */
    private fun customFields(request: RecordedRequest, body: JsonObject): MockResponse {
        val rows = tables.rows("custom_field_definitions")
        return when (request.method) {
            "GET" -> json(200, JsonArray(rows.filter { f -> request.requestUrl!!.queryParameter("entity_type").let { it == null || Tables.text(f["entity_type"]) == it } }).toString())
            "POST" -> json(200, tables.insert("custom_field_definitions", body).toString())
            "PATCH" -> {
                val at = tables.indexById("custom_field_definitions", Tables.text(body["id"]))
                if (at < 0) return json(404, """{"error":"Not found"}""")
                rows[at] = JsonObject(rows[at] + body)
                json(200, buildJsonObject { put("field", rows[at]) }.toString())
            }
            else -> json(405, """{"error":"Method not allowed"}""")
        }
    }
}
