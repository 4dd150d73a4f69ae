// Stand-in for the product API's AI paths (api.example), not the real agent: no model runs here. A chat message
// becomes a claude_chats/claude_runs row and one plain assistant reply event in the PostgREST stand-in; a brief is
// never generated or revised (POST /api/home/brief answers the brief already stored at that path); setting a
// brief item's state writes it into that stored brief. Every write is recorded in the log.
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant
import java.util.UUID

class AgentStandIn(private val tables: Tables, private val store: MutableMap<String, JsonElement>) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? =
        when ("${request.method} $path") {
            "POST /api/claude/chats/send" -> synchronized(tables) { send(body) }
            "POST /api/home/brief" -> json(200, (store[BRIEF] ?: JsonObject(emptyMap())).toString())
            "PATCH /api/home/brief/item" -> setItem(body)
            else -> null
        }

    private fun send(body: JsonObject): MockResponse {
        val message = Tables.text(body["message"]) ?: return json(400, """{"error":"message is required"}""")
        val now = Instant.now().toString()
        val chatId = Tables.text(body["chatId"]) ?: UUID.randomUUID().toString().also { id ->
            tables.rows("claude_chats") += buildJsonObject {
                put("id", id); put("title", message.take(60)); put("agent", "claude")
                put("created_at", now); put("updated_at", now); put("last_activity_at", now)
            }
        }
        val runId = Tables.text(body["runId"]) ?: UUID.randomUUID().toString()
        tables.rows("claude_runs") += buildJsonObject {
            put("id", runId); put("chat_id", chatId); put("user_message", message); put("status", "completed")
            put("model", Tables.text(body["model"])); put("stop_reason", "end_turn")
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
        /** The reply to every message: nothing is run here. */
        const val REPLY = "The agent does not run on this stand-in; your message was recorded."
    }
}
