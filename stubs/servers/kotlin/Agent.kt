// Stand-in for the product API's AI paths (api.example), not the real agent: no model runs here. A chat message
// becomes a claude_chats row of the caller's and a claude_runs row on the profile's preferred_agent and one plain assistant reply event in the PostgREST stand-in (a message
// into a kept chat stamps that chat's last activity; the run keeps its attachmentPaths and the mentions picked into it; a call-list
// question a pending claude_runs row, left for the user's computer to run); a brief is
// never written by a model: POST /api/home/brief answers the brief already stored at that path, and a forced
// generation (Recalibrate) stamps it as a new revision and keeps its digest as a version (/api/home/brief/versions); setting a
// brief item's state, editing or removing a line (/api/home/brief/edit) write into that stored brief, and "Add to
// my to-dos" makes the to-do a task at /api/tasks. The team brief (/api/home/brief/team) is put together from the
// scope's members, their open tasks and deals, and the workspace's goals with their attainment. Every write is
// recorded in the log.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant
import java.util.UUID

class AgentStandIn(
    private val tables: Tables, private val store: MutableMap<String, JsonElement>,
    private val auth: AuthStandIn, private val insights: InsightsApi,
) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? =
        when ("${request.method} $path") {
            "POST /api/claude/chats/send" -> synchronized(tables) { send(body, Tables.text(tables.byId("profiles", auth.userId(request))?.get("preferred_agent")) ?: "claude", auth.userId(request)) }
            // The call-list agent's question is queued as a pending run for the user's computer to pick up.
            "POST /api/calling/list-assistant" -> synchronized(tables) {
                val runId = UUID.randomUUID().toString()
                tables.rows("claude_runs") += buildJsonObject {
                    put("id", runId); put("user_message", Tables.text(body["message"])); put("status", "pending")
                    put("created_at", Instant.now().toString())
                }
                json(200, buildJsonObject { put("runId", runId) }.toString())
            }
            "POST /api/home/brief" -> synchronized(store) { if (Tables.text(body["force"]) == "true") generate() else json(200, (store[BRIEF] ?: JsonObject(emptyMap())).toString()) }
            "PATCH /api/home/brief/item" -> synchronized(store) { if (Tables.text(body["promote"]) == "true") promote(request, body) else setItem(body) }
            "PATCH /api/home/brief/edit" -> synchronized(store) { edit(body) }
            "GET /api/home/brief/versions" -> {
                val all = versions()
                val limit = request.requestUrl!!.queryParameter("limit")?.toIntOrNull()
                json(200, buildJsonObject { put("versions", JsonArray(if (limit != null) all.take(limit) else all)) }.toString())
            }
            "POST /api/home/brief/team", "GET /api/home/brief/team" -> synchronized(tables) {
                val url = request.requestUrl!!
                team(Tables.text(body["scopeKey"]) ?: url.queryParameter("scopeKey"), Tables.text(body["kind"]) ?: url.queryParameter("kind"))
            }
            else -> null
        }

    /** The kept versions, newest first: stored as the list, or as the answer `{versions}` (as the seed holds them). */
    private fun versions(): List<JsonElement> = store[VERSIONS].let { (it as? JsonObject)?.get("versions") ?: it }.let { it as? JsonArray }.orEmpty()

    /** The stored brief as a new revision, generated now; its digest goes to the versions, newest first. */
    private fun generate(): MockResponse {
        val response = store[BRIEF] as? JsonObject ?: return json(200, "{}")
        val brief = response["brief"] as? JsonObject ?: return json(200, response.toString())
        val now = Instant.now().toString()
        val revised = JsonObject(brief + mapOf("revision" to JsonPrimitive((Tables.text(brief["revision"])?.toIntOrNull() ?: 0) + 1),
            "generated_at" to JsonPrimitive(now), "status" to JsonPrimitive("ready")))
        store[BRIEF] = JsonObject(response + ("brief" to revised))
        val payload = revised["payload"] as? JsonObject ?: JsonObject(emptyMap())
        fun titles(section: String) = JsonArray((payload[section] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.get("title") })
        val version = buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("briefDate", revised["brief_date"] ?: JsonNull)
            put("revision", revised["revision"]!!); put("status", "ready"); put("generatedAt", now)
            put("digest", buildJsonObject {
                put("headline", payload["headline"] ?: JsonNull)
                put("week", payload["week"] ?: JsonArray(emptyList()))
                put("todos", titles("todos")); put("moving", titles("moving"))
                put("waiting", JsonArray((payload["waiting"] as? JsonArray).orEmpty().mapNotNull { w ->
                    (w as? JsonObject)?.let { JsonPrimitive(listOfNotNull(Tables.text(it["who"]), Tables.text(it["ask"])).joinToString(": ")) }
                }))
            })
        }
        store[VERSIONS] = JsonArray(listOf(version) + versions())
        return json(200, store[BRIEF].toString())
    }

    /** Edits one line of the stored brief (or removes it) and answers the payload. */
    private fun edit(body: JsonObject): MockResponse {
        val response = store[BRIEF] as? JsonObject ?: return json(404, """{"error":"No brief"}""")
        val brief = response["brief"] as? JsonObject ?: return json(404, """{"error":"No brief"}""")
        val payload = brief["payload"] as? JsonObject ?: JsonObject(emptyMap())
        val section = Tables.text(body["section"]) ?: return json(400, """{"error":"section is required"}""")
        val remove = Tables.text(body["remove"]) == "true"
        val value = JsonPrimitive(Tables.text(body["value"]).orEmpty())
        val id = Tables.text(body["id"])
        val updated: JsonElement = when (section) {
            "headline" -> if (remove) JsonPrimitive("") else value
            "week" -> {
                val lines = (payload["week"] as? JsonArray).orEmpty()
                val i = id?.toIntOrNull()?.takeIf { it in lines.indices } ?: return json(404, """{"error":"Line not found"}""")
                JsonArray(if (remove) lines.filterIndexed { j, _ -> j != i } else lines.mapIndexed { j, l -> if (j == i) value else l })
            }
            else -> {
                val key = if (section == "meetingNotes") "eventId" else "id"
                val items = (payload[section] as? JsonArray).orEmpty().map { it as JsonObject }
                if (items.none { Tables.text(it[key]) == id }) return json(404, """{"error":"Item not found"}""")
                val field = Tables.text(body["field"]) ?: "title"
                JsonArray(if (remove) items.filter { Tables.text(it[key]) != id } else items.map { if (Tables.text(it[key]) == id) JsonObject(it + (field to value)) else it })
            }
        }
        val newPayload = JsonObject(payload + (section to updated))
        store[BRIEF] = JsonObject(response + ("brief" to JsonObject(brief + ("payload" to newPayload))))
        return json(200, buildJsonObject { put("payload", newPayload) }.toString())
    }

    /** "Add to my to-dos": the to-do becomes the signed-in user's task, and the brief's to-do links it. */
    private fun promote(request: RecordedRequest, body: JsonObject): MockResponse {
        val response = store[BRIEF] as? JsonObject ?: return json(404, """{"error":"No brief"}""")
        val brief = response["brief"] as? JsonObject ?: return json(404, """{"error":"No brief"}""")
        val payload = brief["payload"] as? JsonObject ?: JsonObject(emptyMap())
        val items = (payload["todos"] as? JsonArray).orEmpty().map { it.jsonObject }
        val i = items.indexOfFirst { Tables.text(it["id"]) == Tables.text(body["itemId"]) }
        if (i < 0) return json(404, """{"error":"Item not found"}""")
        Tables.text(items[i]["promotedTaskId"])?.let { return json(200, buildJsonObject { put("ok", true); put("promotedTaskId", it) }.toString()) }
        val refs = items[i]["refs"] as? JsonObject ?: JsonObject(emptyMap())
        val taskId = UUID.randomUUID().toString()
        val task = buildJsonObject {
            put("id", taskId); put("title", items[i]["title"] ?: JsonNull); put("description", items[i]["body"] ?: JsonNull)
            put("task_type", items[i]["taskType"] ?: JsonPrimitive("todo")); put("status", "not_started"); put("due_at", items[i]["dueAt"] ?: JsonNull)
            put("contact_id", refs["contactId"] ?: JsonNull); put("company_id", refs["companyId"] ?: JsonNull); put("deal_id", refs["dealId"] ?: JsonNull)
            put("owner_id", auth.userId(request)); put("created_at", Instant.now().toString())
        }
        store[TASKS] = JsonArray((store[TASKS] as? JsonArray).orEmpty() + task)
        val updated = items.toMutableList().also { it[i] = JsonObject(it[i] + ("promotedTaskId" to JsonPrimitive(taskId))) }
        store[BRIEF] = JsonObject(response + ("brief" to JsonObject(brief + ("payload" to JsonObject(payload + ("todos" to JsonArray(updated)))))))
        return json(200, buildJsonObject { put("ok", true); put("promotedTaskId", taskId) }.toString())
    }

    /** The team's brief for a workspace (or, for a `personal` scope, one member's): its goals and how far along they
     *  are, and each member's load of open work. */
    private fun team(scopeKey: String?, kind: String?): MockResponse {
        val members = tables.rows("workspace_members").filter {
            scopeKey.isNullOrEmpty() || Tables.text(it[if (kind == "personal") "user_id" else "workspace_id"]) == scopeKey
        }
        val workspaceId = scopeKey
        val tasks = (store[TASKS] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .filter { Tables.text(it["status"]) !in setOf("complete", "completed", "done", "cancelled") }
        val deals = tables.rows("deals").filter { Tables.text(it["stage"]) !in setOf("closed_won", "closed_lost") }
        val goals = (store[GOALS] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .filter { Tables.text(it["scope"]) != "user" }.map { insights.attainmentOf(it) }
        val people = members.map { m ->
            val id = Tables.text(m["user_id"])
            val open = tasks.count { Tables.text(it["owner_id"]) == id }
            val owned = deals.filter { Tables.text(it["owner_id"]) == id }
            val overdue = tasks.count { t -> Tables.text(t["owner_id"]) == id && Tables.text(t["due_at"])?.let { runCatching { Instant.parse(it) < Instant.now() }.getOrNull() } == true }
            buildJsonObject {
                put("userId", id)
                put("load", when { open >= 5 -> "heavy"; open == 0 && owned.isEmpty() -> "light"; else -> "steady" })
                val worth = owned.sumOf { Tables.text(it["amount"])?.toDoubleOrNull() ?: 0.0 }.toLong()
                put("summary", "$open open ${if (open == 1) "task" else "tasks"} · ${owned.size} open ${if (owned.size == 1) "deal" else "deals"}" +
                    if (worth > 0) " worth $worth" else "")
                put("flags", JsonArray(if (overdue > 0) listOf(JsonPrimitive("$overdue overdue ${if (overdue == 1) "task" else "tasks"}")) else emptyList()))
            }
        }
        return json(200, buildJsonObject {
            put("brief", buildJsonObject {
                put("id", "team:${workspaceId.orEmpty()}"); put("status", "ready"); put("generated_at", Instant.now().toString())
                put("payload", buildJsonObject {
                    put("direction", buildJsonObject {
                        put("summary", "${goals.size} team ${if (goals.size == 1) "goal" else "goals"}, ${goals.count { Tables.text(it["pct"])!!.toDouble() >= 100 }} met")
                        put("goals", JsonArray(goals.map { a ->
                            val goal = a["goal"] as JsonObject
                            buildJsonObject {
                                put("title", goal["name"] ?: (a["metric"] as JsonObject)["label"] ?: JsonNull)
                                put("status", "${Tables.text(a["value"])!!.toDouble().toLong()} of ${Tables.text(a["target"])!!.toDouble().toLong()}")
                                put("progress", (Tables.text(a["pct"])!!.toDouble() / 100).coerceIn(0.0, 1.0))
                            }
                        }))
                    })
                    put("people", JsonArray(people))
                    put("actions", JsonArray(emptyList()))
                })
            })
            put("members", JsonObject(members.associate { m ->
                val p = tables.byId("profiles", Tables.text(m["user_id"]))
                Tables.text(m["user_id"]).orEmpty() to buildJsonObject { put("name", p?.get("full_name") ?: JsonNull); put("avatarUrl", p?.get("avatar_url") ?: JsonNull) }
            }))
            put("refs", JsonObject(emptyMap()))
        }.toString())
    }

    /** The message's chat and run take [agent], the one the user runs on (the profile's preferred_agent); a new chat is [user]'s. */
    private fun send(body: JsonObject, agent: String, user: String?): MockResponse {
        val message = Tables.text(body["message"]) ?: return json(400, """{"error":"message is required"}""")
        val now = Instant.now().toString()
        val chatId = Tables.text(body["chatId"])?.also { id ->
            // A message into a kept chat is its latest activity (the history lists chats by it).
            val chats = tables.rows("claude_chats")
            val i = chats.indexOfFirst { Tables.text(it["id"]) == id }
            if (i >= 0) chats[i] = JsonObject(chats[i] + mapOf("updated_at" to JsonPrimitive(now), "last_activity_at" to JsonPrimitive(now)))
        } ?: UUID.randomUUID().toString().also { id ->
            tables.rows("claude_chats") += buildJsonObject {
                put("id", id); put("title", message.take(60)); put("agent", agent); put("user_id", user)
                put("created_at", now); put("updated_at", now); put("last_activity_at", now)
            }
        }
        val runId = Tables.text(body["runId"]) ?: UUID.randomUUID().toString()
        tables.rows("claude_runs") += buildJsonObject {
            put("id", runId); put("chat_id", chatId); put("user_message", message); put("status", "completed"); put("agent", agent)
            put("model", Tables.text(body["model"])); put("effort", Tables.text(body["effort"])); put("stop_reason", "end_turn")
            put("attachment_paths", body["attachmentPaths"] ?: JsonNull); put("mentions", body["mentions"] ?: JsonNull)
            put("created_at", now); put("finished_at", now)
        }
        tables.rows("claude_run_events") += buildJsonObject {
            put("run_id", runId); put("chat_id", chatId); put("seq", 1); put("type", "assistant"); put("created_at", now)
            put("payload", buildJsonObject {
                put("message", buildJsonObject {
                    put("content", buildJsonArray { add(buildJsonObject { put("type", "text"); put("text", REPLY) }) })
                })
            })
        }
        return json(200, buildJsonObject { put("chatId", chatId); put("runId", runId) }.toString())
    }

    /** Sets `state` on the item [body].itemId of the stored brief's payload section. */
    private fun setItem(body: JsonObject): MockResponse {
        val response = store[BRIEF] as? JsonObject ?: return json(404, """{"error":"No brief"}""")
        val brief = response["brief"] as? JsonObject ?: return json(404, """{"error":"No brief"}""")
        val payload = brief["payload"] as? JsonObject ?: JsonObject(emptyMap())
        val section = Tables.text(body["section"]) ?: "todos"
        val items = (payload[section] as? JsonArray).orEmpty().map { it.jsonObject }
        val i = items.indexOfFirst { Tables.text(it["id"]) == Tables.text(body["itemId"]) }
        if (i < 0) return json(404, """{"error":"Item not found"}""")
        val state = body["state"] ?: return json(400, """{"error":"state is required"}""")
        val updated = items.toMutableList().also { it[i] = JsonObject(it[i] + ("state" to state)) }
        store[BRIEF] = JsonObject(response + ("brief" to JsonObject(brief + ("payload" to JsonObject(payload + (section to JsonArray(updated)))))))
        return json(200, """{"ok":true}""")
    }

    companion object {
        private const val BRIEF = "api.example/api/home/brief"
        private const val VERSIONS = "api.example/api/home/brief/versions"
        private const val TASKS = "api.example/api/tasks"
        private const val GOALS = "api.example/api/goals"
        /** The reply to every message: nothing is run here. */
        const val REPLY = "The agent does not run on this stand-in; your message was recorded."
    }
}
