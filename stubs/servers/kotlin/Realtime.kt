// Stand-in for Supabase realtime (wss /realtime/v1/websocket): the Phoenix channel protocol (phx_join with a
// postgres_changes config, heartbeat, phx_leave, replies), pushing the table store's row changes to the channels
// whose subscriptions match. Messages come as JSON objects (vsn 1.0.0) or arrays (vsn 2.0.0); replies follow suit.
package company.thetool.everything.standins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class RealtimeStandIn(private val tables: Tables) {

    private class Subscription(val id: Int, val event: String, val table: String, val filter: String?)
    private class Channel(val socket: WebSocket, val topic: String, val joinRef: JsonElement, val arrays: Boolean, val subs: List<Subscription>)

    private val channels = CopyOnWriteArrayList<Channel>()
    private val ids = AtomicInteger(1)

    /** The topics joined now, for tests to wait on. */
    val topics: List<String> get() = channels.map { it.topic }

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = receive(webSocket, Json.parseToJsonElement(text))
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { channels.removeAll { it.socket == webSocket } }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { channels.removeAll { it.socket == webSocket } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    })

    private fun receive(socket: WebSocket, message: JsonElement) {
        val arrays = message is JsonArray
        val joinRef: JsonElement; val ref: JsonElement; val topic: String; val event: String; val payload: JsonObject
        if (message is JsonArray) {
            joinRef = message[0]; ref = message[1]; topic = Tables.text(message[2])!!; event = Tables.text(message[3])!!
            payload = message[4] as? JsonObject ?: JsonObject(emptyMap())
        } else {
            val m = message.jsonObject
            ref = m["ref"] ?: JsonNull; joinRef = m["join_ref"] ?: ref
            topic = Tables.text(m["topic"])!!; event = Tables.text(m["event"])!!
            payload = m["payload"] as? JsonObject ?: JsonObject(emptyMap())
        }
        fun reply(response: JsonElement) = send(socket, arrays, joinRef, ref, topic, "phx_reply",
            buildJsonObject { put("status", "ok"); put("response", response) })
        when (event) {
            "phx_join" -> {
                val wanted = ((payload["config"] as? JsonObject)?.get("postgres_changes") as? JsonArray).orEmpty().map { it.jsonObject }
                val subs = wanted.map {
                    Subscription(ids.getAndIncrement(), Tables.text(it["event"]) ?: "*", Tables.text(it["table"]) ?: "*", Tables.text(it["filter"]))
                }
                channels.removeAll { it.socket == socket && it.topic == topic }
                channels += Channel(socket, topic, joinRef, arrays, subs)
                reply(buildJsonObject {
                    put("postgres_changes", JsonArray(wanted.zip(subs) { w, s -> JsonObject(w + ("id" to JsonPrimitive(s.id))) }))
                })
                send(socket, arrays, joinRef, JsonNull, topic, "system", buildJsonObject {
                    put("status", "ok"); put("extension", "postgres_changes"); put("channel", topic.removePrefix("realtime:"))
                    put("message", "Subscribed to PostgreSQL")
                })
            }
            "phx_leave" -> {
                channels.removeAll { it.socket == socket && it.topic == topic }
                reply(JsonObject(emptyMap()))
                send(socket, arrays, joinRef, ref, topic, "phx_close", JsonObject(emptyMap()))
            }
            "broadcast" -> {
                // The sender's own socket is always left out, whatever broadcast config the join
                // carried; Supabase sends a broadcast back to its sender when the channel joined
                // with broadcast self set to true.
                channels.filter { it.topic == topic && it.socket != socket }
                    .forEach { send(it.socket, it.arrays, it.joinRef, JsonNull, topic, "broadcast", payload) }
                reply(JsonObject(emptyMap()))
            }
            else -> reply(JsonObject(emptyMap()))   // heartbeat, access_token, presence
        }
    }

    /** Called by the table store on every change. */
    fun publish(table: String, type: String, new: JsonObject?, old: JsonObject?) {
        val row = new ?: old ?: return
        for (channel in channels) {
            val matched = channel.subs.filter { s ->
                (s.table == "*" || s.table == table) && (s.event == "*" || s.event == type) && matches(s.filter, row)
            }
            if (matched.isEmpty()) continue
            send(channel.socket, channel.arrays, channel.joinRef, JsonNull, channel.topic, "postgres_changes", buildJsonObject {
                put("ids", JsonArray(matched.map { JsonPrimitive(it.id) }))
                put("data", buildJsonObject {
                    put("schema", "public"); put("table", table); put("type", type); put("eventType", type)
                    put("commit_timestamp", Instant.now().toString())
                    // Each column here carries only its name; Supabase also gives each column's
                    // type.
                    put("columns", JsonArray(row.keys.map { buildJsonObject { put("name", it) } }))
                    put("record", new ?: JsonObject(emptyMap())); put("new", new ?: JsonObject(emptyMap()))
                    put("old_record", old ?: JsonObject(emptyMap())); put("old", old ?: JsonObject(emptyMap()))
                    put("errors", JsonNull)
                })
            })
        }
    }

    /** A broadcast from the server's side (as the backend tells a workspace's devices, on `realtime:ws:<id>`, what
     *  changed): [event] with [payload] to every socket joined to [topic]. */
    fun broadcast(topic: String, event: String, payload: JsonObject) = channels.filter { it.topic == topic }.forEach {
        send(it.socket, it.arrays, it.joinRef, JsonNull, topic, "broadcast", buildJsonObject { put("type", "broadcast"); put("event", event); put("payload", payload) })
    }

    /** `column=op.value` with eq, neq, lt, lte, gt, gte, in. */
    private fun matches(filter: String?, row: JsonObject): Boolean {
        if (filter.isNullOrBlank()) return true
        val column = filter.substringBefore('=')
        val op = filter.substringAfter('=').substringBefore('.')
        val arg = filter.substringAfter('=').substringAfter('.')
        val v = row[column]
        if (op == "in") return Tables.text(v) in arg.removePrefix("(").removeSuffix(")").split(',').map { it.trim().trim('"') }
        val c = Tables.compare(v, arg) ?: return false
        return when (op) { "eq" -> c == 0; "neq" -> c != 0; "lt" -> c < 0; "lte" -> c <= 0; "gt" -> c > 0; "gte" -> c >= 0; else -> false }
    }

    private fun send(socket: WebSocket, arrays: Boolean, joinRef: JsonElement, ref: JsonElement, topic: String, event: String, payload: JsonObject) {
        socket.send(
            if (arrays) JsonArray(listOf(joinRef, ref, JsonPrimitive(topic), JsonPrimitive(event), payload)).toString()
            else buildJsonObject { put("topic", topic); put("event", event); put("payload", payload); put("ref", ref) }.toString(),
        )
    }
}
