package company.thetool.everything.data

import company.thetool.everything.auth.Auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Supabase PostgREST over raw REST: `Db.from(table).select(..).eq(..).order(..).limit(..).execute()`.
 *
 * A [Query] is immutable; each builder call returns a new one. It is sent in PostgREST's wire
 * format: filters as `col=op.value` query pairs, `select=`, `order=col.desc.nullslast`,
 * `limit`/`offset`, and `Prefer` for returned rows, counts and upserts. Requests carry the anon
 * key and the signed-in user's bearer token (the anon key when signed out).
 */
object Db {
    /** The Supabase project URL. */
    const val base = "https://auth-backend.example"
    const val apiKey = "YOUR_SUPABASE_ANON_KEY"
    private const val REST = "$base/rest/v1/"

    val http: OkHttpClient = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val jsonType = "application/json".toMediaType()

    /** A PostgREST error: the HTTP status (0 when unreachable) and the server's message. */
    class Failure(val status: Int, message: String, val code: String? = null) : Exception(message)

    /** Row counting, sent as `Prefer: count=…`; the total comes back in [Result.count]. */
    enum class Count(val wire: String) { Exact("exact"), Planned("planned"), Estimated("estimated") }

    fun from(table: String): Query = Query(table)

    /** Calls the Postgres function [function] with named [params] (`POST /rest/v1/rpc/fn`). */
    fun rpc(function: String, params: Map<String, Any?> = emptyMap()): Query =
        Query(State(path = "rpc/$function", method = "POST", body = AppJson.encodeAny(params)))

    internal enum class Single { None, One, Maybe }

    internal data class State(
        val path: String,
        val method: String = "GET",
        val params: List<Pair<String, String>> = emptyList(),
        val orders: List<String> = emptyList(),
        val body: JsonElement? = null,
        val returning: Boolean = false,
        val upsert: String? = null,
        val count: Count? = null,
        val head: Boolean = false,
        val single: Single = Single.None,
    )

    class Query internal constructor(private val s: State) {

        constructor(table: String) : this(State(path = table))

        private fun with(f: State.() -> State) = Query(s.f())
        private fun param(key: String, value: String) = with { copy(params = params + (key to value)) }
        private fun filter(column: String, op: String, value: Any?) = param(column, "$op.${literal(value)}")

        /** Columns to return, e.g. `"id, name, company:companies(id, name)"`; whitespace outside
         *  quotes is dropped. After a write it asks for the written rows back. */
        fun select(columns: String = "*", count: Count? = null): Query = with {
            copy(
                params = params.filter { it.first != "select" } + ("select" to compact(columns)),
                returning = returning || method != "GET",
                count = count ?: this.count,
            )
        }

        fun insert(values: Any?, returnRow: Boolean = true): Query =
            with { copy(method = "POST", body = AppJson.encodeAny(values), returning = returnRow) }

        /** Insert, or on a conflict on [onConflict] (default: the primary key) merge into the row. */
        fun upsert(values: Any?, onConflict: String? = null, returnRow: Boolean = true): Query = with {
            copy(
                method = "POST", body = AppJson.encodeAny(values), returning = returnRow,
                upsert = "resolution=merge-duplicates",
                params = if (onConflict == null) params else params + ("on_conflict" to compact(onConflict)),
            )
        }

        fun update(values: Any?, returnRow: Boolean = true): Query =
            with { copy(method = "PATCH", body = AppJson.encodeAny(values), returning = returnRow) }

        fun delete(): Query = with { copy(method = "DELETE") }

        // ---- Filters ----

        fun eq(column: String, value: Any?): Query = filter(column, "eq", value)
        fun neq(column: String, value: Any?): Query = filter(column, "neq", value)
        fun gt(column: String, value: Any?): Query = filter(column, "gt", value)
        fun gte(column: String, value: Any?): Query = filter(column, "gte", value)
        fun lt(column: String, value: Any?): Query = filter(column, "lt", value)
        fun lte(column: String, value: Any?): Query = filter(column, "lte", value)
        fun like(column: String, pattern: String): Query = filter(column, "like", pattern)
        fun ilike(column: String, pattern: String): Query = filter(column, "ilike", pattern)

        /** `is` comparison: null, true or false. */
        fun `is`(column: String, value: Boolean?): Query = filter(column, "is", value)
        fun isNull(column: String): Query = filter(column, "is", null)

        /** Column value is one of [values]: `col=in.(a,b,"c,d")`. */
        fun `in`(column: String, values: Iterable<*>): Query =
            param(column, "in.(" + values.joinToString(",") { quoted(literal(it)) } + ")")
        fun in_(column: String, values: Iterable<*>): Query = `in`(column, values)

        /** Negated filter, e.g. `not("image_url", "is", null)` → `image_url=not.is.null`. */
        fun not(column: String, operator: String, value: Any?): Query = filter(column, "not.$operator", value)

        /** PostgREST logic tree, e.g. `or("name.ilike.%a%,email.ilike.%a%")`. */
        fun or(filters: String): Query = param("or", "(${filters})")

        /** A raw PostgREST filter pair such as `"title" to "ilike.%x%"`. */
        fun where(column: String, filter: String): Query = param(column, filter)

        // ---- Shape ----

        /** Adds a sort key; later calls sort within earlier ones. [desc] overrides [ascending]. */
        fun order(column: String, ascending: Boolean = true, nullsFirst: Boolean? = null, desc: Boolean = !ascending): Query {
            val nulls = when (nullsFirst) { null -> ""; true -> ".nullsfirst"; false -> ".nullslast" }
            return with { copy(orders = orders + "$column.${if (desc) "desc" else "asc"}$nulls") }
        }
        fun orderDesc(column: String): Query = order(column, ascending = false)

        fun limit(count: Int): Query = with { copy(params = params.filter { it.first != "limit" } + ("limit" to "$count")) }

        /** Rows [from]..[to], both inclusive and zero-based. */
        fun range(from: Int, to: Int): Query = with {
            copy(params = params.filter { it.first != "limit" && it.first != "offset" } +
                ("offset" to "$from") + ("limit" to "${to - from + 1}"))
        }

        /** Exactly one row, returned as an object; a Failure (406) otherwise. */
        fun single(): Query = with { copy(single = Single.One) }
        /** At most one row: the object, or JSON null when there is none. */
        fun maybeSingle(): Query = with { copy(single = Single.Maybe) }
        /** Only the count: no rows are sent back. */
        fun head(): Query = with { copy(head = true) }

        suspend fun execute(): Result = withContext(Dispatchers.IO) { send() }

        private suspend fun send(): Result {
            val url = (REST + s.path).toHttpUrl().newBuilder().apply {
                for ((k, v) in s.params) addQueryParameter(k, v)
                if (s.orders.isNotEmpty()) addQueryParameter("order", s.orders.joinToString(","))
            }.build()
            val prefer = listOfNotNull(
                // A function call answers with its result; return= only applies to table writes.
                if (s.method == "GET" || s.path.startsWith("rpc/")) null
                else if (s.returning) "return=representation" else "return=minimal",
                s.upsert,
                s.count?.let { "count=${it.wire}" },
            )
            val token = Auth.accessToken() ?: apiKey
            val method = if (s.head && s.method == "GET") "HEAD" else s.method
            val request = Request.Builder().url(url)
                .header("apikey", apiKey)
                .header("Authorization", "Bearer $token")
                .header("Accept", if (s.single == Single.One) "application/vnd.pgrst.object+json" else "application/json")
                .apply { if (prefer.isNotEmpty()) header("Prefer", prefer.joinToString(",")) }
                .method(method, s.body?.toString()?.toRequestBody(jsonType))
                .build()
            val (status, text, range) = try {
                http.newCall(request).execute().use { Triple(it.code, it.body?.string().orEmpty(), it.header("Content-Range")) }
            } catch (e: Exception) {
                throw Failure(0, e.message ?: "Network error")
            }
            val json = runCatching { AppJson.parse(text) }.getOrDefault(JsonNull)
            if (status !in 200..299) {
                throw Failure(status, json.str("message") ?: text.ifBlank { "Request failed ($status)" }, json.str("code"))
            }
            // Content-Range: "0-24/3573" or "*/0"; the total is after the slash.
            val count = range?.substringAfter('/', "")?.toLongOrNull() ?: 0L
            if (s.single == Single.Maybe && json is JsonArray) {
                if (json.size > 1) throw Failure(406, "Expected at most one row, got ${json.size}")
                return Result(json.firstOrNull() ?: JsonNull, count)
            }
            return Result(json, count)
        }

        companion object {
            /** An equality filter on a column or JSON path (e.g. `metadata->>entity`) as a raw
             *  PostgREST pair, for [where] and the callers that take such pairs. */
            fun sqlEq(column: String, value: Any?): Pair<String, String> = column to "eq.${literal(value)}"
        }
    }

    /** A response: [json] is the body (an array of rows, or an object after [Query.single]). */
    class Result(val json: JsonElement, val count: Long = 0) {
        /** The rows; a single object counts as one row. */
        val array: JsonArray
            get() = when (json) {
                is JsonArray -> json
                is JsonObject -> JsonArray(listOf(json))
                else -> JsonArray(emptyList())
            }
        val rows: List<JsonObject> get() = array.filterIsInstance<JsonObject>()
        /** The object, or the first row. */
        val obj: JsonObject? get() = json as? JsonObject ?: array.firstOrNull() as? JsonObject

        fun str(key: String): String? = obj?.str(key)

        /** The object (or first row) decoded; a Failure (406) when there is no row. */
        fun <T> one(serializer: KSerializer<T>): T =
            AppJson.decode(serializer, obj ?: throw Failure(406, "No rows returned"))

        fun <T> list(serializer: KSerializer<T>): List<T> = array.map { AppJson.decode(serializer, it) }
    }

    /** Supabase Edge Functions (`/functions/v1/<name>`), called with the user's token. */
    object Ai {
        suspend inline fun <reified T> invoke(function: String, body: T): JsonElement =
            call(function, AppJson.json.encodeToJsonElement(serializer<T>(), body))

        suspend fun call(function: String, body: JsonElement): JsonElement = withContext(Dispatchers.IO) {
            val request = Request.Builder().url("$base/functions/v1/$function")
                .header("apikey", apiKey)
                .header("Authorization", "Bearer ${Auth.accessToken() ?: apiKey}")
                .post(body.toString().toRequestBody(jsonType))
                .build()
            val (status, text) = try {
                http.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
            } catch (e: Exception) {
                throw Failure(0, e.message ?: "Network error")
            }
            val json = runCatching { AppJson.parse(text) }.getOrDefault(JsonNull)
            if (status !in 200..299) throw Failure(status, json.str("error") ?: json.str("message") ?: "Request failed ($status)")
            json
        }
    }

    /** Filter value text: null → `null`, JSON primitives by content, else `toString()`. */
    private fun literal(v: Any?): String = when (v) {
        null, JsonNull -> "null"
        is JsonPrimitive -> v.content
        is Enum<*> -> v.name
        else -> v.toString()
    }

    /** Quotes a list item holding PostgREST's reserved `,()` characters. */
    private fun quoted(v: String): String = if (v.any { it == ',' || it == '(' || it == ')' }) "\"$v\"" else v

    /** Drops whitespace outside double quotes: `"id, name"` → `"id,name"`. */
    private fun compact(columns: String): String {
        var quoted = false
        return buildString {
            for (c in columns) {
                if (c == '"') quoted = !quoted
                if (!c.isWhitespace() || quoted) append(c)
            }
        }
    }
}
