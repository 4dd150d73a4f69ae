// Stand-in for the product API's deal and task reads (not the real server): the deals board's list data and the
// pipeline stages are read from the PostgREST stand-in's tables (where the app writes its deals), and the task
// list at /api/tasks, which the app writes through the plain resource store, is answered filtered by the record
// it is asked for, each task carrying its contact, company, deal and owner. A task created there is owned by its
// creator unless the body names an owner, not started unless it names a status, and one whose status becomes
// complete is stamped completed_at. A bulk
// create (`/api/tasks/bulk`) makes one task for each record id it names. A repeating task's rule (`/api/recurring-rules`)
// makes its first task, due at the rule's time of day on the next day it runs.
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
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID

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
                        contact?.let { "contact" to JsonObject(it.filterKeys { k -> k in setOf("id", "name", "email", "phone", "image_url", "linkedin_urn") }) },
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

/** A task's create (`POST /api/tasks`) or edit (`PATCH /api/tasks/<id>`) on api.example, kept in the resource store; null
 *  for any other request, or an edit of a task that isn't there (the plain store answers it). */
internal fun tasksWrite(auth: AuthStandIn, store: MutableMap<String, JsonElement>, request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
    val key = "api.example/api/tasks"
    val tasks = (store[key] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    val now = JsonPrimitive(Instant.now().toString())
    fun completed(old: JsonObject?) = when (Tables.text(body["status"])) {
        null, Tables.text(old?.get("status")) -> emptyMap()
        "complete" -> mapOf("completed_at" to now)
        else -> mapOf("completed_at" to JsonNull)
    }
    val p = path.trimEnd('/')
    return when {
        request.method == "POST" && p == "/api/tasks" -> {
            val owner = if (Tables.text(body["owner_id"]) == null) auth.userId(request)?.let { mapOf("owner_id" to JsonPrimitive(it)) } else null
            val task = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to now, "status" to JsonPrimitive("not_started")) + body + owner.orEmpty() + completed(null))
            store[key] = JsonArray(tasks + task)
            json(200, task.toString())
        }
        // One task for each record id of the body's scope, on the record's column; answers how many were made.
        request.method == "POST" && p == "/api/tasks/bulk" -> {
            val column = if (Tables.text(body["entity_type"]) == "company") "company_id" else "contact_id"
            val ids = ((body["scope"] as? JsonObject)?.get("ids") as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }
            val fields = body.filterKeys { it in setOf("task_type", "title", "description", "due_at", "owner_id") }
            val owner = if (Tables.text(body["owner_id"]) == null) auth.userId(request)?.let { mapOf("owner_id" to JsonPrimitive(it)) } else null
            val made = ids.map { id ->
                JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to now, "status" to JsonPrimitive("not_started"), column to JsonPrimitive(id)) + fields + owner.orEmpty())
            }
            store[key] = JsonArray(tasks + made)
            json(200, buildJsonObject { put("created", made.size) }.toString())
        }
        // A repeating task's rule, kept under its path, makes its first task: due at the rule's time of day on the next
        // day its rrule runs (today while that time is still ahead), carrying the rule's id.
        request.method == "POST" && p == "/api/recurring-rules" -> {
            val rulesKey = "api.example/api/recurring-rules"
            val rule = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to now) + body)
            store[rulesKey] = JsonArray((store[rulesKey] as? JsonArray).orEmpty() + rule)
            val days = Regex("BYDAY=([A-Z,]+)").find(Tables.text(body["rrule"]).orEmpty())?.groupValues?.get(1)?.split(',')
            var due = LocalDate.now().atTime(LocalTime.parse(Tables.text(body["time_of_day"]) ?: "09:00"))
            while (due.isBefore(LocalDateTime.now()) || (days != null && due.dayOfWeek.name.take(2) !in days)) due = due.plusDays(1)
            val owner = if (Tables.text(body["owner_id"]) == null) auth.userId(request)?.let { mapOf("owner_id" to JsonPrimitive(it)) } else null
            val task = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to now, "status" to JsonPrimitive("not_started")) +
                body.filterKeys { it in setOf("task_type", "description", "contact_id", "company_id", "deal_id", "owner_id", "metadata") } + owner.orEmpty() +
                mapOf("recurring_rule_id" to rule["id"]!!, "due_at" to JsonPrimitive(due.atZone(ZoneId.systemDefault()).toInstant().toString())))
            store[key] = JsonArray(tasks + task)
            json(200, rule.toString())
        }
        request.method == "PATCH" && p.startsWith("/api/tasks/") -> {
            val at = tasks.indexOfFirst { Tables.text(it["id"]) == p.substringAfterLast('/') }
            if (at < 0) return null
            val task = JsonObject(tasks[at] + body + completed(tasks[at]))
            store[key] = JsonArray(tasks.toMutableList().also { it[at] = task })
            json(200, task.toString())
        }
        else -> null
    }
}
