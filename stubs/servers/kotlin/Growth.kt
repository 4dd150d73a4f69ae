// Stand-in for the growth parts of the product API (api.example), not the real server: plans with their
// stages, steps, tasks and portal tokens, plan templates, forms, the job board's jobs, linked people and
// resumes, short links, frameworks, a product feature's deletion (with its links), and the ICP company profiles and personas
// (a profile's match count: the companies whose industry and employee count meet the criteria it sets). Each works on the PostgREST
// stand-in's tables, so the app's direct table reads see these writes. A template's stages and tasks are
// copied into a plan made from it. Link clicks are not tracked: a link's stats answer zeros.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID

class GrowthApi(private val tables: Tables, private val auth: AuthStandIn) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val p = path.removePrefix("/api/").trim('/').split('/')
        val user = auth.userId(request)
        return synchronized(tables) {
            when {
                p[0] == "links" -> links(request, method, body, p.drop(1))
                p[0] == "frameworks" -> when {
                    p.size == 1 && method == "GET" -> ok("frameworks", kotlinx.serialization.json.JsonArray(tables.rows("frameworks").toList()))
                    p.size == 1 && method == "POST" -> ok("framework", tables.insert("frameworks", mapOf("visibility" to JsonPrimitive("private"), "example" to JsonNull) + body))
                    p.size == 2 && method == "GET" -> tables.byId("frameworks", p[1])
                        ?.let { ok("framework", it) } ?: json(404, """{"error":"Not found"}""")
                    p.size == 2 -> tables.write(method, "frameworks", p[1], body, "framework")
                    else -> null
                }
                p[0] == "icp" -> icp(method, body, p.drop(1))
                p[0] == "features" && p.size == 2 && method == "DELETE" -> {
                    // A product feature goes with its persona and segment links.
                    listOf("feature_personas", "feature_company_segments").forEach { t -> tables.rows(t).removeAll { Tables.text(it["feature_id"]) == p[1] } }
                    tables.write(method, "features", p[1], body, "feature")
                }
                method == "GET" -> null
                p[0] == "plans" -> plans(method, body, p.drop(1))
                p[0] == "plan-templates" -> when {
                    p.size == 1 && method == "POST" -> {
                        val row = tables.insert("plan_templates", mapOf("name" to (body["name"] ?: JsonPrimitive("Untitled template"))))
                        Tables.text(body["from_plan_id"])?.let { copyPlanToTemplate(it, Tables.text(row["id"])!!) }
                        ok("template", row)
                    }
                    p.size == 2 -> tables.write(method, "plan_templates", p[1], body, "template")
                    else -> null
                }
                p[0] == "forms" -> when {
                    p.getOrNull(1) == "defaults" -> null   // a settings path (Settings.kt), not a form
                    p.size == 1 && method == "POST" -> ok("form", tables.insert("forms", mapOf(
                        "title" to JsonPrimitive("Untitled form"), "status" to JsonPrimitive("draft"), "is_public" to JsonPrimitive(false),
                        "share_token" to JsonPrimitive(UUID.randomUUID().toString().take(12)), "content_html" to JsonPrimitive(""),
                        "definition" to kotlinx.serialization.json.JsonArray(emptyList()), "deleted_at" to JsonNull,
                        "owner_id" to (user?.let(::JsonPrimitive) ?: JsonNull),
                    ) + body))
                    p.size == 2 && method == "DELETE" -> tables.write("PATCH", "forms", p[1], JsonObject(mapOf("deleted_at" to now())), "form")
                    p.size == 2 -> tables.write(method, "forms", p[1], body, "form")
                    else -> null
                }
                p[0] == "job-board" && p.getOrNull(1) == "jobs" -> when {
                    p.size == 2 && method == "POST" -> ok("job", tables.insert("job_board_jobs", mapOf(
                        "user_id" to (user?.let(::JsonPrimitive) ?: JsonNull), "status" to JsonPrimitive("interested"),
                        "saved_at" to now(),
                    ) + body))
                    p.size == 3 -> tables.write(method, "job_board_jobs", p[2], body, "job")
                    p.size == 4 && p[3] == "contacts" && method == "POST" ->
                        ok("contact", tables.insert("job_contacts", mapOf("job_id" to JsonPrimitive(p[2])) + body))
                    p.size == 4 && p[3] == "contacts" && method == "DELETE" -> {
                        val contact = request.requestUrl?.queryParameter("contact_id")
                        tables.rows("job_contacts").removeAll { Tables.text(it["job_id"]) == p[2] && Tables.text(it["contact_id"]) == contact }
                        json(200, """{"ok":true}""")
                    }
                    else -> null
                }
                p[0] == "job-board" && p.getOrNull(1) == "resumes" -> when {
                    p.size == 2 && method == "POST" -> ok("resume", tables.insert("job_resumes", mapOf(
                        "user_id" to (user?.let(::JsonPrimitive) ?: JsonNull),
                        "title" to JsonPrimitive(if (Tables.text(body["kind"]) == "base") "Base resume" else "Resume"),
                    ) + body))
                    p.size == 3 -> tables.write(method, "job_resumes", p[2], body, "resume")
                    else -> null
                }
                else -> null
            }
        }
    }

    private fun plans(method: String, body: JsonObject, p: List<String>): MockResponse? {
        if (p.isEmpty()) {
            if (method != "POST") return null
            val plan = tables.insert("plans", mapOf(
                "title" to JsonPrimitive("Untitled plan"), "status" to JsonPrimitive("draft"), "visibility" to JsonPrimitive("external"),
            ) + body.filterKeys { it != "with_default_stages" })
            val id = Tables.text(plan["id"])!!
            val template = Tables.text(body["template_id"])
            if (template != null) copyTemplateToPlan(template, id)
            else if (Tables.text(body["with_default_stages"]) == "true") {
                listOf("Discovery", "Evaluation", "Decision").forEachIndexed { i, t ->
                    tables.insert("plan_stages", mapOf("plan_id" to JsonPrimitive(id), "title" to JsonPrimitive(t), "sort_order" to JsonPrimitive(i)))
                }
            }
            return ok("plan", plan)
        }
        val id = p[0]
        if (p.size == 1) return tables.write(method, "plans", id, body, "plan")
        val child = mapOf("stages" to "plan_stages", "steps" to "plan_steps", "tasks" to "plan_tasks")[p[1]]
        return when {
            p[1] == "share" && method == "POST" -> {
                val tokens = tables.rows("plan_access_tokens")
                val row = tokens.firstOrNull { Tables.text(it["plan_id"]) == id && Tables.text(it["revoked_at"]) == null }
                    ?: tables.insert("plan_access_tokens", mapOf("plan_id" to JsonPrimitive(id), "token" to JsonPrimitive(UUID.randomUUID().toString()), "revoked_at" to JsonNull))
                ok("token", row)
            }
            child == null -> null
            p.size == 2 && method == "POST" -> {
                val order = tables.rows(child).count { Tables.text(it["plan_id"]) == id }
                val extra = if (child == "plan_tasks") mapOf("status" to JsonPrimitive("todo"), "completed_at" to JsonNull) else emptyMap()
                ok(p[1].removeSuffix("s"), tables.insert(child, mapOf("plan_id" to JsonPrimitive(id), "sort_order" to JsonPrimitive(order)) + extra + body))
            }
            p.size == 3 && child == "plan_tasks" && method == "PATCH" && body.containsKey("status") ->
                tables.write(method, child, p[2], JsonObject(body + ("completed_at" to if (Tables.text(body["status"]) == "done") now() else JsonNull)), "task")
            p.size == 3 -> tables.write(method, child, p[2], body, p[1].removeSuffix("s"))
            else -> null
        }
    }

    private fun links(request: RecordedRequest, method: String, body: JsonObject, p: List<String>): MockResponse? {
        val rows = tables.rows("short_links")
        val base = "go.example"
        return when {
            p.isEmpty() && method == "GET" -> json(200, JsonObject(mapOf(
                "links" to kotlinx.serialization.json.JsonArray(rows.toList()), "base_url" to JsonPrimitive("https://$base"), "custom_domain" to JsonPrimitive(false),
            )).toString())
            p.isEmpty() && method == "POST" -> {
                val slug = Tables.text(body["slug"]) ?: UUID.randomUUID().toString().take(6)
                if (rows.any { Tables.text(it["slug"]) == slug }) return json(409, """{"error":"That link ending is taken"}""")
                ok("link", tables.insert("short_links", mapOf(
                    "slug" to JsonPrimitive(slug), "short_url" to JsonPrimitive("https://$base/$slug"), "append_utm" to JsonPrimitive(true),
                    "click_count" to JsonPrimitive(0), "unique_click_count" to JsonPrimitive(0), "archived_at" to JsonNull,
                ) + body.filterKeys { it != "slug" }))
            }
            p.size == 1 && method == "GET" -> {
                val link = tables.byId("short_links", p[0]) ?: return json(404, """{"error":"Not found"}""")
                val empty = kotlinx.serialization.json.JsonArray(emptyList())
                json(200, JsonObject(mapOf(
                    "link" to link,
                    "totals" to JsonObject(mapOf("clicks" to JsonPrimitive(0), "unique" to JsonPrimitive(0), "countries" to JsonPrimitive(0), "known" to JsonPrimitive(0))),
                    "daily" to empty, "sources" to empty, "referrers" to empty, "devices" to empty, "browsers" to empty,
                    "countries" to empty, "clickers" to empty, "recent" to empty,
                )).toString())
            }
            p.size == 1 && method == "PATCH" && body.containsKey("archived") ->
                tables.write(method, "short_links", p[0], JsonObject((body - "archived") + ("archived_at" to if (Tables.text(body["archived"]) == "true") now() else JsonNull)), "link")
            p.size == 1 -> tables.write(method, "short_links", p[0], body, "link")
            else -> null
        }
    }

    private fun icp(method: String, body: JsonObject, p: List<String>): MockResponse? {
        val (table, plural, singular) = when (p.getOrNull(0)) {
            "companies" -> Triple("icp_company_profiles", "profiles", "profile")
            "personas" -> Triple("icp_persona_profiles", "personas", "persona")
            "match-counts" -> return if (method != "GET") null else ok("counts", JsonObject(tables.rows("icp_company_profiles").associate { icp ->
                // A company matches when each set criterion holds: its industry is listed, its employee count within the size range.
                val industries = (icp["industries"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { Tables.text(it)?.lowercase() }
                val (lo, hi) = Tables.text(icp["company_size_min"])?.toDoubleOrNull() to Tables.text(icp["company_size_max"])?.toDoubleOrNull()
                Tables.text(icp["id"])!! to JsonPrimitive(tables.rows("companies").count { c ->
                    val size = Tables.text(c["employee_count"])?.toDoubleOrNull()
                    (industries.isEmpty() || Tables.text(c["industry"])?.lowercase() in industries) &&
                        (lo == null || size != null && size >= lo) && (hi == null || size != null && size <= hi)
                })
            }))
            "seed" -> {
                if (method != "POST") return null
                // Example rows, only into empty lists.
                if (tables.rows("icp_company_profiles").isEmpty()) tables.insert("icp_company_profiles", mapOf(
                    "name" to JsonPrimitive("Mid-market SaaS"), "tier" to JsonPrimitive(1), "sort_order" to JsonPrimitive(0),
                    "industries" to kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive("Software"))),
                    "company_size_min" to JsonPrimitive(50), "company_size_max" to JsonPrimitive(500),
                ))
                if (tables.rows("icp_persona_profiles").isEmpty()) tables.insert("icp_persona_profiles", mapOf(
                    "name" to JsonPrimitive("Head of Sales"), "tier" to JsonPrimitive(1), "sort_order" to JsonPrimitive(0),
                    "org_position" to JsonPrimitive("target"), "goal" to JsonPrimitive("champion"),
                    "titles" to kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive("VP Sales"), JsonPrimitive("Head of Sales"))),
                ))
                return json(200, """{"ok":true}""")
            }
            else -> return null
        }
        return when {
            p.size == 1 && method == "GET" -> ok(plural, kotlinx.serialization.json.JsonArray(tables.rows(table).toList()))
            p.size == 1 && method == "POST" -> ok(singular, tables.insert(table, mapOf("sort_order" to JsonPrimitive(tables.rows(table).size)) + body))
            p.size == 2 -> tables.write(method, table, p[1], body, singular)
            else -> null
        }
    }

    private fun copyTemplateToPlan(template: String, plan: String) {
        val stageIds = mutableMapOf<String?, String>()
        tables.rows("plan_template_stages").filter { Tables.text(it["template_id"]) == template }.toList().forEach { s ->
            val row = tables.insert("plan_stages", mapOf("plan_id" to JsonPrimitive(plan), "title" to (s["title"] ?: s["name"] ?: JsonNull), "sort_order" to (s["sort_order"] ?: JsonNull)))
            stageIds[Tables.text(s["id"])] = Tables.text(row["id"])!!
        }
        tables.rows("plan_template_tasks").filter { Tables.text(it["template_id"]) == template }.toList().forEach { t ->
            tables.insert("plan_tasks", mapOf(
                "plan_id" to JsonPrimitive(plan), "title" to (t["title"] ?: t["name"] ?: JsonNull), "sort_order" to (t["sort_order"] ?: JsonNull),
                "stage_id" to (stageIds[Tables.text(t["stage_id"])]?.let(::JsonPrimitive) ?: JsonNull), "status" to JsonPrimitive("todo"), "completed_at" to JsonNull,
            ))
        }
    }

    private fun copyPlanToTemplate(plan: String, template: String) {
        val stageIds = mutableMapOf<String?, String>()
        tables.rows("plan_stages").filter { Tables.text(it["plan_id"]) == plan }.toList().forEach { s ->
            val row = tables.insert("plan_template_stages", mapOf("template_id" to JsonPrimitive(template), "title" to (s["title"] ?: JsonNull), "sort_order" to (s["sort_order"] ?: JsonNull)))
            stageIds[Tables.text(s["id"])] = Tables.text(row["id"])!!
        }
        tables.rows("plan_tasks").filter { Tables.text(it["plan_id"]) == plan }.toList().forEach { t ->
            tables.insert("plan_template_tasks", mapOf(
                "template_id" to JsonPrimitive(template), "title" to (t["title"] ?: JsonNull), "sort_order" to (t["sort_order"] ?: JsonNull),
                "stage_id" to (stageIds[Tables.text(t["stage_id"])]?.let(::JsonPrimitive) ?: JsonNull),
            ))
        }
    }
}
