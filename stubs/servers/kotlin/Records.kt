// Stand-in for the product API's record paths (api.example), not the real server: the people and company lists
// (/api/people|companies/page-data, status-counts, bulk), the contact search, the workspace search (/api/search)
// and the deal form's record options (/api/records/options) read and write the PostgREST stand-in's contacts and
// companies rows, so what the app lists is what the tables hold.
package company.thetool.everything.standins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant

class RecordsApi(private val tables: Tables) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val url = request.requestUrl!!
        val method = request.method!!
        val parts = path.removePrefix("/api/").split('/')
        val table = when (parts[0]) { "people" -> "contacts"; "companies" -> "companies"; else -> null }
        return synchronized(tables) {
            when {
                method == "GET" && path == "/api/search" -> search(url.queryParameter("q").orEmpty(), url.queryParameter("limit")?.toIntOrNull() ?: 50)
                method == "GET" && path == "/api/contacts/search" -> json(200, JsonArray(matching("contacts", url.queryParameter("q").orEmpty())).toString())
                // The deal form's people and company pickers.
                method == "GET" && path == "/api/records/options" -> json(200, buildJsonObject {
                    val q = url.queryParameter("q").orEmpty()
                    fun picks(table: String, keys: Set<String>) = JsonArray(matching(table, q).map { JsonObject(it.filterKeys { k -> k in keys }) })
                    put("contactOptions", picks("contacts", setOf("id", "name", "email", "image_url")))
                    put("companyOptions", picks("companies", setOf("id", "name", "domain", "logo_url")))
                }.toString())
                table == null || parts.size != 2 -> null
                method == "GET" && parts[1] == "page-data" -> page(table, request)
                method == "GET" && parts[1] == "status-counts" -> json(200, buildJsonObject {
                    url.queryParameter("values").orEmpty().split(',').filter { it.isNotEmpty() }.forEach { v ->
                        put(v, tables.rows(table).count { Tables.text(it["status"]) == v })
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
        url.queryParameter("filters")?.let { Json.parseToJsonElement(it).jsonArray }?.forEach { f ->
            val chip = f.jsonObject
            val field = Tables.text(chip["field"]) ?: return@forEach
            val values = Tables.text(chip["value"]).orEmpty().split(',').filter { it.isNotEmpty() }.toSet()
            val none = Tables.text(chip["operator"]) == "is_none_of"
            rows = rows.filter { (Tables.text(it[field]) in values) != none }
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

    /** The workspace search: people, companies and deals whose name (or email, domain) holds [q]. */
    private fun search(q: String, limit: Int): MockResponse {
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
        return json(200, buildJsonObject { put("results", JsonArray((people + companies + deals).take(limit))) }.toString())
    }
}
