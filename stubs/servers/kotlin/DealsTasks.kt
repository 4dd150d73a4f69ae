// Stand-in for the product API's deal and task reads (not the real server): the deals board's list data and the
// pipeline stages are read from the PostgREST stand-in's tables (where the app writes its deals), and the task
// list at /api/tasks, which the app writes through the plain resource store, is answered filtered by the record
// it is asked for, each task carrying its contact, company, deal and owner.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** The answer for a GET of [path] on api.example, or null when the plain resource store serves it. */
internal fun dealsTasksRead(tables: Tables, store: Map<String, JsonElement>, request: RecordedRequest, path: String): MockResponse? =
    if (request.method != "GET") null else synchronized(tables) {
        val url = request.requestUrl!!
        fun chips(link: String, column: String, table: String, image: String) =
            JsonObject(tables.rows(link).groupBy { Tables.text(it["deal_id"]).orEmpty() }.mapValues { (_, links) ->
                JsonArray(links.mapNotNull { tables.byId(table, Tables.text(it[column])) }.map {
                    buildJsonObject {
                        put("id", it["id"] ?: JsonNull); put("name", it["name"] ?: JsonNull)
                        put(if (image == "image_url") "imageUrl" else "logoUrl", it[image] ?: JsonNull)
                    }
                })
            })
        when (path.trimEnd('/')) {
            "/api/deals/list-data" -> {
                val pipelines = tables.rows("deal_pipelines")
                json(200, buildJsonObject {
                    put("deals", JsonArray(tables.rows("deals")))
                    put("pipelines", JsonArray(pipelines))
                    put("defaultPipelineId", (pipelines.firstOrNull { Tables.text(it["is_default"]) == "true" } ?: pipelines.firstOrNull())?.get("id") ?: JsonNull)
                    put("dealContacts", chips("deal_contacts", "contact_id", "contacts", "image_url"))
                    put("dealCompanies", chips("deal_companies", "company_id", "companies", "logo_url"))
                }.toString())
            }
            "/api/deal-stages" -> {
                val pipeline = url.queryParameter("pipelineId")
                json(200, JsonArray(tables.rows("deal_stages").filter { pipeline == null || Tables.text(it["pipeline_id"]) == pipeline }
                    .sortedBy { Tables.text(it["sort_order"])?.toDoubleOrNull() ?: 0.0 }).toString())
            }
            "/api/tasks" -> {
                val type = url.queryParameter("entity_type") ?: url.queryParameter("linked_entity_type")
                val id = url.queryParameter("entity_id") ?: url.queryParameter("linked_entity_id")
                val column = when (type) { "contact", "person", "people" -> "contact_id"; "company", "companies" -> "company_id"; "deal" -> "deal_id"; else -> null }
                val fields = url.queryParameterNames.filter { it in setOf("status", "owner_id", "contact_id", "company_id", "deal_id", "task_type") }
                val tasks = (store["api.example/api/tasks"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.filter { t ->
                    (column == null || Tables.text(t[column]) == id || Tables.text(t["linked_entity_id"]) == id) && fields.all { Tables.text(t[it]) == url.queryParameter(it) }
                }.map { t ->
                    val contact = tables.byId("contacts", Tables.text(t["contact_id"]))
                    val company = tables.byId("companies", Tables.text(t["company_id"]))
                    val deal = tables.byId("deals", Tables.text(t["deal_id"]))
                    val owner = tables.byId("profiles", Tables.text(t["owner_id"]))
                    JsonObject(t + listOfNotNull(
                        contact?.let { "contact" to JsonObject(it.filterKeys { k -> k in setOf("id", "name", "email", "image_url") }) },
                        company?.let { "company" to JsonObject(it.filterKeys { k -> k in setOf("id", "name", "domain", "logo_url") }) },
                        deal?.let { "deal" to JsonObject(it.filterKeys { k -> k in setOf("id", "name", "stage") }) },
                        owner?.let { "owner" to JsonObject(it.filterKeys { k -> k in setOf("id", "full_name", "email", "avatar_url") }) },
                    ))
                }
                json(200, JsonArray(tasks).toString())
            }
            else -> null
        }
    }
