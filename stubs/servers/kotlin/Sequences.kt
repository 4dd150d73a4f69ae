// Stand-in for the sequence and workflow paths of the product API (api.example), not the real server, on the
// PostgREST stand-in's tables: the sequences of the caller's workspace (`GET /api/sequences`), creating a sequence or workflow (a draft row in the signed-in user's workspace, owned by them),
// deleting one (a workflow keeps its row, marked deleted, so its run history stays), cloning a sequence with its
// steps, a workflow's run history (its `workflow_runs` rows, newest first, which the Workflows list counts), a sequence's steps, the contacts the enroll picker offers (`contacts-search`, `q` matched in name or
// email), enrolling contacts (a `sequence_enrollments` row each at the first step; one already enrolled is
// skipped), the enrollments with their contact and current step, a person's pause, resume, removal (or opt-out)
// and reschedule (also for the selected people at once, `enrollments/bulk`), a retry of its failed people (`retry-failed`), and the sequence's metrics: counted from its enrollments (a person has had each step before the one
// they are on, every step once completed), their replies and the completed step executions' results. The builders' saves are in Product.kt.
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

class SequencesApi(private val tables: Tables, private val auth: AuthStandIn) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val p = path.removePrefix("/api/").trim('/').split('/')
        if (p[0] != "sequences" && p[0] != "workflows") return null
        val url = request.requestUrl!!
        return synchronized(tables) {
            when {
                p.size == 1 && method == "POST" -> create(request, p[0], body)
                p == listOf("sequences") && method == "GET" -> json(200, JsonArray(tables.rows("sequences")
                    .filter { it["workspace_id"] == workspaceOf(auth.userId(request)) }).toString())
                p == listOf("sequences", "contacts-search") && method == "GET" -> contacts(request, url.queryParameter("q"))
                p.size == 2 && method == "DELETE" -> delete(p[0], p[1])
                p.size == 3 && p[0] == "workflows" && p[2] == "runs" && method == "GET" -> json(200, JsonArray(tables.rows("workflow_runs")
                    .filter { Tables.text(it["workflow_id"]) == p[1] }.sortedByDescending { Tables.text(it["started_at"]) }).toString())
                p[0] == "workflows" -> null
                p.size == 4 && p[2] == "enroll" && (method == "PATCH" || method == "DELETE") ->
                    enrollment(p[1], p[3], if (method != "DELETE") Tables.text(body["action"])
                        else if (url.queryParameter("opted_out") == "true") "opt_out" else "unenroll", body)
                p.size == 4 && p[2] == "enrollments" && p[3] == "bulk" && method == "POST" -> {
                    val ids = (body["enrollment_ids"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }
                    val mine = tables.rows("sequence_enrollments").filter { Tables.text(it["sequence_id"]) == p[1] }.mapNotNull { Tables.text(it["id"]) }
                    json(200, buildJsonObject { put("affected", ids.count { it in mine && enrollment(p[1], it, Tables.text(body["action"]), body) != null }) }.toString())
                }
                p.size != 3 -> null
                p[2] in setOf("clone", "steps", "enroll", "enrollments", "metrics") && tables.byId("sequences", p[1]) == null ->
                    json(404, """{"error":"Sequence not found"}""")
                p[2] == "clone" && method == "POST" -> clone(p[1])
                p[2] == "steps" && method == "GET" -> json(200, JsonArray(steps(p[1])).toString())
                p[2] == "enroll" && method == "POST" -> enroll(request, p[1], body)
                p[2] == "enrollments" && method == "GET" -> enrollments(p[1], url.queryParameter("status"))
                p[2] == "metrics" && method == "GET" -> metrics(p[1])
                p[2] == "retry-failed" && method == "POST" -> retry(p[1], body)
                else -> null
            }
        }
    }

    private fun workspaceOf(user: String?): JsonElement =
        tables.rows("workspace_members").firstOrNull { user != null && Tables.text(it["user_id"]) == user }?.get("workspace_id") ?: JsonNull

    /** A draft sequence (of `kind`, by default contact outreach) or workflow, owned by the signed-in user. */
    private fun create(request: RecordedRequest, table: String, body: JsonObject): MockResponse {
        val user = auth.userId(request)?.let(::JsonPrimitive) ?: JsonNull
        val row = if (table == "sequences") tables.insert("sequences", mapOf(
            "name" to JsonPrimitive("Untitled Sequence"), "description" to JsonNull, "status" to JsonPrimitive("draft"),
            "kind" to JsonPrimitive("contact_outreach"), "settings" to JsonObject(emptyMap()),
            "user_id" to user, "created_by" to user, "owner_id" to user, "workspace_id" to workspaceOf(Tables.text(user)),
        ) + body)
        else tables.insert("workflows", mapOf(
            "name" to JsonPrimitive("Untitled Workflow"), "status" to JsonPrimitive("draft"), "trigger_type" to JsonNull,
            "owner_id" to user, "workspace_id" to workspaceOf(Tables.text(user)), "deleted_at" to JsonNull,
        ) + body)
        return json(200, row.toString())
    }

    /** A workflow is marked deleted (its runs stay); a sequence goes with its steps, enrollments and tag links. */
    private fun delete(table: String, id: String): MockResponse {
        val i = tables.indexById(table, id)
        if (i < 0) return json(404, """{"error":"Not found"}""")
        if (table == "workflows") {
            tables.rows(table)[i] = JsonObject(tables.rows(table)[i] + ("deleted_at" to now()) + ("updated_at" to now()))
        } else {
            tables.rows(table).removeAt(i)
            listOf("sequence_steps", "sequence_enrollments", "sequence_tags").forEach { child ->
                tables.rows(child).removeAll { Tables.text(it["sequence_id"]) == id }
            }
        }
        return json(200, """{"ok":true}""")
    }

    private fun steps(id: String) = tables.rows("sequence_steps").filter { Tables.text(it["sequence_id"]) == id }
        .sortedBy { Tables.text(it["position"])?.toDoubleOrNull() ?: 0.0 }

    /** A draft copy named "… (Copy)", with copies of the steps (a step's parent pointing at its copy). */
    private fun clone(id: String): MockResponse {
        val source = tables.byId("sequences", id)!!
        val copy = tables.insert("sequences", source - setOf("id", "created_at", "updated_at") + mapOf(
            "name" to JsonPrimitive("${Tables.text(source["name"]) ?: "Untitled Sequence"} (Copy)"), "status" to JsonPrimitive("draft"),
        ))
        val newIds = steps(id).associate { Tables.text(it["id"]) to UUID.randomUUID().toString() }
        steps(id).forEach { step ->
            tables.rows("sequence_steps") += JsonObject(step.mapValues { (k, v) ->
                when (k) {
                    "id" -> JsonPrimitive(newIds[Tables.text(v)])
                    "sequence_id" -> copy["id"]!!
                    "parent_step_id" -> newIds[Tables.text(v)]?.let(::JsonPrimitive) ?: v
                    else -> v
                }
            })
        }
        return json(200, copy.toString())
    }

    /** Contacts of the user's workspace for the enroll picker, each with its company's name. */
    private fun contacts(request: RecordedRequest, q: String?): MockResponse {
        val workspace = Tables.text(workspaceOf(auth.userId(request)))
        val query = q?.trim()?.lowercase().orEmpty()
        val found = tables.rows("contacts").filter { c ->
            (workspace == null || Tables.text(c["workspace_id"]) == workspace) &&
                (query.isEmpty() || listOf("name", "email").any { Tables.text(c[it]).orEmpty().lowercase().contains(query) })
        }.take(50).map { c ->
            buildJsonObject {
                listOf("id", "name", "email", "image_url", "job_title").forEach { put(it, c[it] ?: JsonNull) }
                put("company", tables.byId("companies", Tables.text(c["company_id"]))?.get("name") ?: JsonNull)
            }
        }
        return json(200, JsonArray(found).toString())
    }

    /** Enrolls `contact_ids` at the sequence's first step; answers how many were enrolled and skipped. */
    private fun enroll(request: RecordedRequest, id: String, body: JsonObject): MockResponse {
        val ids = (body["contact_ids"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.distinct()
        val enrolled = tables.rows("sequence_enrollments").filter { Tables.text(it["sequence_id"]) == id }.mapNotNull { Tables.text(it["contact_id"]) }
        val first = steps(id).firstOrNull()?.get("id") ?: JsonNull
        val fresh = ids.filter { it !in enrolled && tables.byId("contacts", it) != null }
        fresh.forEach { contact ->
            tables.insert("sequence_enrollments", mapOf(
                "sequence_id" to JsonPrimitive(id), "contact_id" to JsonPrimitive(contact), "status" to JsonPrimitive("active"),
                "current_step_id" to first, "next_execute_at" to now(),
                "enrolled_by" to (auth.userId(request)?.let(::JsonPrimitive) ?: JsonNull),
            ))
        }
        return json(200, buildJsonObject { put("enrolled", fresh.size); put("skipped", ids.size - fresh.size) }.toString())
    }

    /** A person's enrollment: paused, resumed, removed (or opted out) or rescheduled; other actions aren't done here. */
    private fun enrollment(id: String, enrollmentId: String, action: String?, body: JsonObject): MockResponse? {
        val rows = tables.rows("sequence_enrollments")
        val i = rows.indexOfFirst { Tables.text(it["id"]) == enrollmentId && Tables.text(it["sequence_id"]) == id }
        if (i < 0) return json(404, """{"error":"Enrollment not found"}""")
        val change: Map<String, JsonElement> = when (action) {
            "pause" -> mapOf("status" to JsonPrimitive("paused"))
            "resume" -> mapOf("status" to JsonPrimitive("active"), "paused_reason" to JsonNull)
            "unenroll" -> mapOf("status" to JsonPrimitive("unenrolled"))
            "opt_out" -> mapOf("status" to JsonPrimitive("unenrolled"), "paused_reason" to JsonPrimitive("Opted out: asked us to stop"))
            "reschedule" -> mapOf("next_execute_at" to (body["next_execute_at"] ?: JsonNull))
            else -> return null
        }
        rows[i] = JsonObject(rows[i] + change + ("updated_at" to now()))
        return json(200, rows[i].toString())
    }

    /** The sequence's failed people (those named, else all but those whose message may have gone out) active again,
     *  due now; answers how many were retried and how many skipped as possibly sent. */
    private fun retry(id: String, body: JsonObject): MockResponse {
        val named = (body["enrollment_ids"] as? JsonArray)?.mapNotNull { Tables.text(it) }
        val rows = tables.rows("sequence_enrollments")
        var retried = 0
        var skipped = 0
        for (i in rows.indices) {
            val e = rows[i]
            if (Tables.text(e["sequence_id"]) != id || Tables.text(e["status"]) != "failed" || (named != null && Tables.text(e["id"]) !in named)) continue
            val reason = Tables.text(e["paused_reason"]).orEmpty().lowercase()
            if (named == null && listOf("may have been sent", "may have gone out", "didn't confirm this email was sent").any { it in reason }) { skipped++; continue }
            rows[i] = JsonObject(e + mapOf("status" to JsonPrimitive("active"), "paused_reason" to JsonNull, "next_execute_at" to now(), "updated_at" to now()))
            retried++
        }
        return json(200, buildJsonObject { put("retried", retried); put("skipped_unconfirmed", skipped) }.toString())
    }

    /** The people enrolled and contacted; per channel what was sent and what came of it; people added and replied by day. */
    private fun metrics(id: String): MockResponse {
        val steps = steps(id).filter { Tables.text(it["parent_step_id"]) == null }
        fun pos(step: JsonObject?) = Tables.text(step?.get("position"))?.toDoubleOrNull()
        val enrollments = tables.rows("sequence_enrollments").filter { Tables.text(it["sequence_id"]) == id }
        // The steps each person has had: those before their current one, or all of them once they completed.
        val had = enrollments.associate { e ->
            val at = pos(tables.byId("sequence_steps", Tables.text(e["current_step_id"])))
            val done = Tables.text(e["status"]) == "completed"
            Tables.text(e["id"]) to steps.filter { s -> done || (at != null && (pos(s) ?: 0.0) < at) }.map { Tables.text(it["step_type"]).orEmpty() }
        }
        val results = tables.rows("sequence_step_executions").filter { x ->
            Tables.text(x["status"]) == "completed" && steps.any { Tables.text(it["id"]) == Tables.text(x["step_id"]) }
        }.map { (it["result"] as? JsonObject) ?: JsonObject(emptyMap()) }
        fun people(types: (String) -> Boolean) = had.values.count { it.any(types) }
        fun results(key: String) = results.count { r -> Tables.text(r[key]).let { it == "true" || (it?.toDoubleOrNull() ?: 0.0) > 0 } }
        val replied = enrollments.count { Tables.text(it["replied_at"]) != null }
        val days = enrollments.groupBy { Tables.text(it["created_at"]).orEmpty().take(10) }.toSortedMap()
        return json(200, buildJsonObject {
            put("enrolled", enrollments.size)
            put("contacted", people { it in contactTypes })
            put("person", true)
            put("email", buildJsonObject {
                put("sent", people { it.endsWith("_email") }); put("opened", results("email_opened"))
                put("clicked", results("link_clicks")); put("replied", replied)
            })
            put("calls", buildJsonObject {
                put("made", people { it == "call" }); put("connected", results("connected")); put("meetings", results("meeting_booked"))
            })
            put("linkedin", buildJsonObject { put("sent", people { it.startsWith("linkedin_") }); put("accepted", results("accepted")) })
            put("activity", JsonArray(days.map { (day, rows) ->
                buildJsonObject {
                    put("label", day)
                    put("values", buildJsonObject { put("added", rows.size); put("replied", rows.count { Tables.text(it["replied_at"]) != null }) })
                }
            }))
        }.toString())
    }

    private val contactTypes = setOf(
        "send_email", "manual_email", "linkedin_connect", "linkedin_message", "linkedin_inmail", "send_whatsapp", "manual_whatsapp", "call",
    )

    /** The sequence's enrollments (of `status`, or all), newest first, each with its contact (and company) and current step. */
    private fun enrollments(id: String, status: String?): MockResponse {
        val rows = tables.rows("sequence_enrollments").filter {
            Tables.text(it["sequence_id"]) == id && (status == null || status == "all" || Tables.text(it["status"]) == status)
        }.sortedByDescending { Tables.text(it["created_at"]).orEmpty() }.map { e ->
            val contact = tables.byId("contacts", Tables.text(e["contact_id"]))
            JsonObject(e + mapOf(
                "contact" to (contact?.let { JsonObject(it + ("company" to (tables.byId("companies", Tables.text(it["company_id"])) ?: JsonNull))) } ?: JsonNull),
                "current_step" to (tables.byId("sequence_steps", Tables.text(e["current_step_id"])) ?: JsonNull),
            ))
        }
        return json(200, buildJsonObject { put("enrollments", JsonArray(rows)); put("total", rows.size) }.toString())
    }
}
