package company.thetool.everything.data

import company.thetool.everything.auth.Auth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Supabase Realtime over one shared websocket (Phoenix channels, protocol 1.0.0).
 *
 * A [Channel] declares what it listens to ([Channel.postgres] row changes, [Channel.broadcast]
 * messages), then [Channel.subscribe] joins it. The socket opens with the first join, sends a
 * heartbeat every 25 s, passes a refreshed access token on to joined channels, and closes when
 * the last channel leaves. When the connection drops every channel reports it on
 * [Channel.dropped]; callers subscribe a new channel to resume.
 */
object Realtime {
    private const val KEY = "YOUR_SUPABASE_ANON_KEY"
    private const val URL = "wss://auth-backend.example/realtime/v1/websocket?apikey=$KEY&vsn=1.0.0"
    private const val HEARTBEAT_MS = 25_000L
    private const val TIMEOUT_MS = 10_000L

    private val http = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val refs = AtomicInteger()
    private val channels = ConcurrentHashMap<String, Channel>()
    private val replies = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()

    private var socket: WebSocket? = null
    private var opened = CompletableDeferred<Boolean>()
    private var heartbeat: Job? = null

    /** A channel on topic `realtime:<name>`; private channels are authorised by the token. */
    fun channel(name: String, private: Boolean = false): Channel = Channel("realtime:$name", isPrivate = private)

    /** One row change: [type] is INSERT, UPDATE or DELETE; [record] the new row (null on delete). */
    class Change(
        val type: String,
        val table: String,
        val schema: String,
        val record: JsonObject?,
        val oldRecord: JsonObject?,
    ) {
        fun str(key: String): String? = record?.str(key)

        /** The new row decoded as [T]; a list type gets the row as its one element. */
        @OptIn(ExperimentalSerializationApi::class)
        inline fun <reified T> decodeRecord(): T {
            val s = serializer<T>()
            val row: JsonElement = record ?: JsonNull
            val element = if (s.descriptor.kind == StructureKind.LIST && row is JsonObject) JsonArray(listOf(row)) else row
            return AppJson.decode(s, element)
        }
    }

    class Channel internal constructor(val topic: String, private val isPrivate: Boolean) {
        private class Binding(val event: String, val schema: String, val table: String, val filter: String?) {
            var id: Long? = null
            val flow = MutableSharedFlow<Change>(extraBufferCapacity = 64)
        }

        private val bindings = mutableListOf<Binding>()
        private val broadcasts = ConcurrentHashMap<String, MutableSharedFlow<JsonObject>>()
        private val droppedState = MutableStateFlow(false)
        internal var joinRef: String? = null
        internal var token: String? = null

        /** Emits once when the channel stops receiving (connection lost, or closed by the server). */
        val dropped: Flow<Unit> = droppedState.filter { it }.map { }

        /** Row changes of [table] for [event] (`*`, INSERT, UPDATE, DELETE), with a PostgREST-style
         *  [filter] such as `id=eq.42`. Declare before [subscribe]. */
        fun postgres(table: String, event: String = "*", filter: String? = null, schema: String = "public"): SharedFlow<Change> {
            val b = Binding(event.uppercase(), schema, table, filter)
            synchronized(bindings) { bindings += b }
            return b.flow
        }

        /** Payloads of broadcast messages named [event]. */
        fun broadcast(event: String): SharedFlow<JsonObject> =
            broadcasts.getOrPut(event) { MutableSharedFlow(extraBufferCapacity = 64) }

        /** Joins the channel; true once the server accepts it. */
        suspend fun subscribe(): Boolean {
            if (!connect()) return false
            val changes = synchronized(bindings) { bindings.toList() }.map { b ->
                buildMap<String, Any?> {
                    put("event", b.event); put("schema", b.schema); put("table", b.table)
                    if (b.filter != null) put("filter", b.filter)
                }
            }
            token = Auth.accessToken()
            val config = mapOf(
                "broadcast" to mapOf("ack" to false, "self" to false),
                "presence" to mapOf("key" to ""),
                "postgres_changes" to changes,
                "private" to isPrivate,
            )
            val payload = buildMap<String, Any?> {
                put("config", config)
                token?.let { put("access_token", it) }
            }
            val ref = nextRef()
            joinRef = ref
            droppedState.value = false
            channels[topic] = this
            val reply = request(topic, "phx_join", payload, ref) ?: return false
            if (reply.str("status") != "ok") { unsubscribe(); return false }
            // The reply lists the server's id for each binding, in the order they were sent.
            val ids = reply.obj("response")?.arr("postgres_changes")?.map { (it as? JsonObject)?.long("id") }.orEmpty()
            synchronized(bindings) { bindings.forEachIndexed { i, b -> b.id = ids.getOrNull(i) } }
            return true
        }

        /** Leaves the channel; no further events arrive. */
        fun unsubscribe() {
            if (channels.remove(topic, this)) {
                send(topic, "phx_leave", emptyMap<String, Any?>(), nextRef())
                if (channels.isEmpty()) disconnect()
            }
        }

        internal fun receive(event: String, payload: JsonObject) {
            when (event) {
                "postgres_changes" -> {
                    val data = payload.obj("data") ?: return
                    val type = data.str("eventType") ?: data.str("type") ?: return
                    val table = data.str("table") ?: return
                    val schema = data.str("schema") ?: "public"
                    val ids = payload.arr("ids")?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
                    val new = (data["new"] ?: data["record"]) as? JsonObject
                    val old = (data["old"] ?: data["old_record"]) as? JsonObject
                    val change = Change(type, table, schema, new?.takeIf { it.isNotEmpty() }, old?.takeIf { it.isNotEmpty() })
                    synchronized(bindings) { bindings.toList() }.forEach { b ->
                        val matches = if (b.id != null && ids.isNotEmpty()) b.id in ids
                        else b.table == table && b.schema == schema && (b.event == "*" || b.event == type)
                        if (matches) b.flow.tryEmit(change)
                    }
                }
                "broadcast" -> {
                    val name = payload.str("event") ?: return
                    val body = payload.obj("payload") ?: JsonObject(emptyMap())
                    broadcasts[name]?.tryEmit(body)
                }
                "phx_error", "phx_close" -> drop()
            }
        }

        internal fun drop() {
            channels.remove(topic, this)
            droppedState.value = true
        }
    }

    // ---- Socket ----

    private fun nextRef(): String = refs.incrementAndGet().toString()

    /** Opens the socket if needed and waits for it; false when it can't be opened. */
    private suspend fun connect(): Boolean {
        val waiting = synchronized(this) {
            if (socket == null) {
                opened = CompletableDeferred()
                socket = http.newWebSocket(Request.Builder().url(URL).build(), Listener())
            }
            opened
        }
        return withTimeoutOrNull(TIMEOUT_MS) { waiting.await() } == true
    }

    private fun disconnect() {
        val ws = synchronized(this) { socket.also { socket = null } } ?: return
        heartbeat?.cancel(); heartbeat = null
        ws.close(1000, null)
    }

    private fun send(topic: String, event: String, payload: Any?, ref: String): Boolean {
        val message = AppJson.encodeAny(mapOf("topic" to topic, "event" to event, "payload" to payload, "ref" to ref))
        return socket?.send(message.toString()) ?: false
    }

    /** Sends and waits for the `phx_reply` payload with the same ref. */
    private suspend fun request(topic: String, event: String, payload: Any?, ref: String): JsonObject? {
        val reply = CompletableDeferred<JsonObject>()
        replies[ref] = reply
        if (!send(topic, event, payload, ref)) { replies.remove(ref); return null }
        return withTimeoutOrNull(TIMEOUT_MS) { reply.await() }.also { replies.remove(ref) }
    }

    private fun startHeartbeat() {
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (isActive) {
                delay(HEARTBEAT_MS)
                // No reply to the heartbeat means a dead connection.
                if (request("phoenix", "heartbeat", emptyMap<String, Any?>(), nextRef()) == null) {
                    synchronized(this@Realtime) { socket }?.cancel()
                    break
                }
                val token = Auth.accessToken() ?: continue
                for (ch in channels.values) if (ch.token != token) {
                    ch.token = token
                    send(ch.topic, "access_token", mapOf("access_token" to token), nextRef())
                }
            }
        }
    }

    private class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            startHeartbeat()
            opened.complete(true)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { AppJson.parse(text) }.getOrNull() as? JsonObject ?: return
            val topic = msg.str("topic") ?: return
            val event = msg.str("event") ?: return
            val payload = msg.obj("payload") ?: JsonObject(emptyMap())
            if (event == "phx_reply") {
                msg.str("ref")?.let { replies.remove(it)?.complete(payload) }
                return
            }
            channels[topic]?.receive(event, payload)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket)

        private fun lost(webSocket: WebSocket) {
            synchronized(Realtime) {
                if (socket !== webSocket) return
                socket = null
            }
            heartbeat?.cancel(); heartbeat = null
            opened.complete(false)
            channels.values.toList().forEach { it.drop() }
        }
    }
}
