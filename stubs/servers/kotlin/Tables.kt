// Stand-in for PostgREST (/rest/v1): an in-memory table store answering the PostgREST wire format the app's
// Db emits. Relations for embedding come from standins/schema.txt. A deal created or changed leaves an activity_logs
// row by the caller, as the database's trigger does. A vault item is read by its creator and its allowed users only.
// An insert fills the caller's workspace_id (their profiles row's) where the table keeps one and none is sent.
package company.thetool.everything.standins

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID

/** `table.column -> target.column [name]`: a foreign key, named `<table>_<column>_fkey` unless given. */
class Relation(val table: String, val column: String, val target: String, val targetColumn: String, val name: String) {
    companion object {
        fun parse(text: String): List<Relation> = text.lines().map { it.substringBefore('#').trim() }
            .filter { it.isNotEmpty() && !it.contains('=') }.map { line ->
                val parts = line.split(Regex("\\s+"))
                val (t, c) = parts[0].split('.')
                val (rt, rc) = parts[2].split('.')
                Relation(t, c, rt, rc, parts.getOrNull(3) ?: "${t}_${c}_fkey")
            }
    }
}

class Tables(schema: String) {
    private val relations = Relation.parse(schema)
    private val rows = LinkedHashMap<String, MutableList<JsonObject>>()
    private val views = schema.lines().filter { it.contains('=') && !it.trimStart().startsWith('#') }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').split(',').map { t -> t.trim() } }

    /** Told of every change: table, INSERT/UPDATE/DELETE, new row, old row. */
    val listeners = mutableListOf<(String, String, JsonObject?, JsonObject?) -> Unit>()

    /** The functions behind /rest/v1/rpc/NAME. */
    val functions = mutableMapOf<String, (JsonObject) -> JsonElement>(
        "get_doc_breadcrumbs" to { args ->
            // The doc's ancestors from the top down, the doc itself last.
            val chain = mutableListOf<JsonObject>()
            var id = text(args["p_doc_id"])
            while (id != null && chain.size < 50) {
                val doc = byId("docs", id) ?: break
                chain.add(0, JsonObject(doc.filterKeys { it in setOf("id", "title", "icon", "is_home") }))
                id = text(doc["parent_id"])
            }
            JsonArray(chain)
        },
        "add_manual_overrides" to { args ->
            val table = text(args["p_table"]).orEmpty()
            val list = rows(table)
            val i = indexById(table, text(args["p_id"]))
            if (i >= 0) {
                val old = list[i]
                val have = (old["manual_overrides"] as? JsonArray).orEmpty()
                val merged = (have + (args["p_fields"] as? JsonArray).orEmpty()).distinct()
                list[i] = JsonObject(old + ("manual_overrides" to JsonArray(merged)))
                changed(table, "UPDATE", list[i], old)
            }
            JsonNull
        },
        "get_record_custom_fields" to { args ->
            // custom_field_values rows of the record: either one row per field, or one row with a `values` list.
            JsonArray(rows("custom_field_values").filter { text(it["entity_id"]) == text(args["p_entity_id"]) }
                .flatMap { row -> (row["values"] as? JsonArray)?.map { it.jsonObject } ?: listOf(row) })
        },
    )

    /** A table's rows (a view's: a fresh read-only union). */
    fun rows(table: String): MutableList<JsonObject> =
        views[table]?.flatMap { rows(it) }?.toMutableList() ?: rows.getOrPut(table) { mutableListOf() }

    /** The tables that hold rows. */
    fun names(): List<String> = rows.keys.toList()

    /** The row of [table] whose id is [id], else null (also for a null [id]). */
    fun byId(table: String, id: String?): JsonObject? = rows(table).firstOrNull { id != null && text(it["id"]) == id }

    /** Where the row of [table] whose id is [id] stands in [rows], else -1. */
    fun indexById(table: String, id: String?): Int = rows(table).indexOfFirst { id != null && text(it["id"]) == id }

    fun load(seed: JsonObject?) {
        seed?.forEach { (table, list) -> rows(table).addAll((list as JsonArray).map { it.jsonObject }) }
    }

    /** Who sent the request being served (the database's auth.uid()). */
    private var requestCaller: String? = null

    private fun changed(table: String, type: String, new: JsonObject?, old: JsonObject?) {
        // The database's trigger on deals: a deal created, or a field of it changed (not only its board place), is logged as its activity, by its caller.
        if (table == "deals" && new != null && (old == null || new.any { (k, v) -> k !in setOf("updated_at", "sort_order") && old[k] != v })) rows("activity_logs") += JsonObject(mapOf(
            "id" to JsonPrimitive(UUID.randomUUID().toString()), "entity_type" to JsonPrimitive("deal"), "entity_id" to new["id"]!!, "actor_id" to JsonPrimitive(requestCaller),
            "action" to JsonPrimitive(if (old == null) "record_created" else "field_updated"), "created_at" to JsonPrimitive(Instant.now().toString())))
        listeners.forEach { it(table, type, new, old) }
    }

    // ---- HTTP ----

    private class NoRelation(message: String) : Exception(message)

    fun handle(request: RecordedRequest, path: String, caller: String? = null): MockResponse = try {
        serve(request, path, caller)
    } catch (e: NoRelation) {
        error(400, "PGRST200", e.message!!)
    } catch (e: IllegalArgumentException) {
        error(400, "PGRST100", e.message ?: "bad request")
    }

    private fun serve(request: RecordedRequest, path: String, caller: String?): MockResponse {
        val url = request.requestUrl!!
        val method = request.method!!
        requestCaller = caller
        val prefer = request.getHeader("Prefer").orEmpty()
        val single = request.getHeader("Accept").orEmpty().contains("vnd.pgrst.object")
        val table = path.trim('/')
        val bodyText = request.body.readUtf8()
        val body = if (bodyText.isBlank()) null else Json.parseToJsonElement(bodyText)

        if (table.startsWith("rpc/")) {
            val fn = functions[table.removePrefix("rpc/")]
                ?: return error(404, "PGRST202", "Could not find the function $table")
            val args = (body as? JsonObject) ?: JsonObject(url.queryParameterNames.filter { it !in reserved }
                .associateWith { JsonPrimitive(url.queryParameter(it)) })
            val result = fn(args)
            if (result !is JsonArray || result.any { it !is JsonObject }) return json(200, result.toString())
            return read(result.map { it.jsonObject }, "", url, request, prefer, single, filter = body != null)
        }
        // Any table name is served here, and a name not seen before reads as an empty table and
        // takes inserts. PostgREST instead answers a table that does not exist with an error.
        val list = rows(table)
        return when (method) {
            "GET", "HEAD" -> read(if (table == "profiles") list.map(::withWorkspaceName) else readable(table, list, caller), table, url, request, prefer, single)
            "POST" -> {
                val items = when (body) { is JsonArray -> body.map { it.jsonObject }; is JsonObject -> listOf(body); else -> emptyList() }
                val conflict = url.queryParameter("on_conflict")?.split(',')?.map { it.trim() } ?: listOf("id")
                val out = mutableListOf<JsonObject>()
                for (item in items) {
                    val existing = if (prefer.contains("resolution=")) list.indexOfFirst { row ->
                        conflict.all { c -> item[c] != null && text(row[c]) == text(item[c]) }
                    } else -1
                    if (existing >= 0) {
                        if (prefer.contains("ignore-duplicates")) continue
                        val old = list[existing]
                        list[existing] = JsonObject(old + item)
                        out += list[existing]; changed(table, "UPDATE", list[existing], old)
                    } else {
                        if (item["id"] != null && list.any { text(it["id"]) == text(item["id"]) }) {
                            return error(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
                        }
                        val row = JsonObject(defaults(list) + item)
                        list += row; out += row; changed(table, "INSERT", row, null)
                    }
                }
                written(out, table, url, prefer, single, 201)
            }
            "PATCH" -> {
                val patch = body as? JsonObject ?: JsonObject(emptyMap())
                val conditions = filters(url)
                val out = mutableListOf<JsonObject>()
                val stamp = defaults(list).filterKeys { it == "updated_at" }
                list.indices.filter { i -> conditions.all { it.test(list[i]) } }.forEach { i ->
                    val old = list[i]
                    list[i] = JsonObject(old + stamp + patch); out += list[i]
                    changed(table, "UPDATE", list[i], old)
                }
                written(out, table, url, prefer, single, 200)
            }
            "DELETE" -> {
                val conditions = filters(url)
                val out = list.filter { row -> conditions.all { it.test(row) } }
                list.removeAll(out.toSet())
                out.forEach { changed(table, "DELETE", null, it) }
                written(out, table, url, prefer, single, 200)
            }
            else -> error(405, "PGRST117", "Unsupported HTTP method: $method")
        }
    }

    /** The rows [caller] may read, as the database's row-level security lets them: an agent chat is its user's (one
     *  stored with none, anyone's); a vault item is its creator's and its allowed users' (none allowed, everyone's). */
    private fun readable(table: String, list: List<JsonObject>, caller: String?) = when (table) {
        "claude_chats" -> list.filter { text(it["user_id"]).let { u -> u == null || u == caller } }
        "vault_items" -> list.filter { row -> (row["allowed_user_ids"] as? JsonArray).let { a ->
            a.isNullOrEmpty() || text(row["created_by"]) == caller || a.any { text(it) == caller } } }
        else -> list
    }

    /** A profile read as the app reads it: with its workspace's `name` as `workspace_name`. */
    private fun withWorkspaceName(p: JsonObject): JsonObject =
        byId("workspaces", text(p["workspace_id"]))?.get("name")?.let { JsonObject(p + ("workspace_name" to it)) } ?: p

    private fun defaults(list: List<JsonObject>): Map<String, JsonElement> {
        val now = JsonPrimitive(Instant.now().toString())
        val d = mutableMapOf<String, JsonElement>("id" to JsonPrimitive(UUID.randomUUID().toString()))
        // Timestamps the table keeps, as the database's column defaults would fill them.
        for (c in listOf("created_at", "updated_at")) if (list.isEmpty() || list.any { it.containsKey(c) }) d[c] = now
        // The caller's workspace, where the table keeps one, as the database's column default fills it.
        if (list.isEmpty() || list.any { it.containsKey("workspace_id") }) byId("profiles", requestCaller)?.get("workspace_id")?.let { d["workspace_id"] = it }
        return d
    }

    private fun read(
        all: List<JsonObject>, table: String, url: HttpUrl, request: RecordedRequest,
        prefer: String, single: Boolean, filter: Boolean = true,
    ): MockResponse {
        val conditions = if (filter) filters(url) else emptyList()
        var rows = all.filter { row -> conditions.all { it.test(row) } }
        url.queryParameter("order")?.let { rows = rows.sortedWith(order(it)) }
        val total = rows.size
        var offset = url.queryParameter("offset")?.toInt() ?: 0
        var limit = url.queryParameter("limit")?.toInt()
        request.getHeader("Range")?.split('-')?.let { r ->
            offset = r[0].toInt(); r.getOrNull(1)?.toIntOrNull()?.let { limit = it - offset + 1 }
        }
        rows = rows.drop(offset).let { if (limit != null) it.take(limit!!) else it }
        val projected = rows.map { project(table, it, parseSelect(url.queryParameter("select") ?: "*")) }
        val range = if (projected.isEmpty()) "*/$total" else "$offset-${offset + projected.size - 1}/$total"
        val response = if (single) {
            if (projected.size != 1) return error(406, "PGRST116", "JSON object requested, multiple (or no) rows returned")
            json(200, projected[0].toString())
        } else json(200, JsonArray(projected).toString())
        if (request.method == "HEAD") response.setBody("")
        return response.setHeader("Content-Range", if (prefer.contains("count=exact")) range else range.substringBefore('/') + "/*")
    }

    private fun written(out: List<JsonObject>, table: String, url: HttpUrl, prefer: String, single: Boolean, code: Int): MockResponse {
        if (!prefer.contains("return=representation")) return MockResponse().setResponseCode(if (code == 201) 201 else 204)
        val projected = out.map { project(table, it, parseSelect(url.queryParameter("select") ?: "*")) }
        if (single) {
            if (projected.size != 1) return error(406, "PGRST116", "JSON object requested, multiple (or no) rows returned")
            return json(code, projected[0].toString())
        }
        return json(code, JsonArray(projected).toString())
    }

    private fun error(code: Int, pgCode: String, message: String) =
        json(code, """{"code":"$pgCode","details":null,"hint":null,"message":${quote(message)}}""")

    // ---- select and embedding ----

    private sealed class Item
    private class Column(val alias: String, val path: String) : Item()
    private class Embed(val alias: String, val table: String, val hint: String?, val items: List<Item>) : Item()
    private object Star : Item()

    private fun parseSelect(s: String): List<Item> = split(s, ',').map { it.trim() }.filter { it.isNotEmpty() }.map { part ->
        val open = part.indexOf('(')
        val alias = part.substringBefore('(').let { head -> if (head.contains(':') && !head.contains("::")) head.substringBefore(':') else null }
        if (open >= 0) {
            val head = part.substring(0, open).let { if (alias != null) it.substringAfter(':') else it }
            val bits = head.split('!')
            // `!inner` is read and then dropped, so such an embed still keeps rows that have no
            // match. PostgREST's `!inner` leaves those parent rows out.
            val hint = bits.drop(1).firstOrNull { it != "inner" && it != "left" }
            Embed(alias ?: bits[0], bits[0], hint, parseSelect(part.substring(open + 1, part.lastIndexOf(')'))))
        } else if (part == "*") Star
        else {
            // A `::type` cast is cut off here, and the value comes back as it is stored. PostgREST
            // casts it to the named type.
            val path = (if (alias != null) part.substringAfter(':') else part).substringBefore("::")
            Column(alias ?: path.split("->").last().removePrefix(">"), path)
        }
    }

    private fun project(table: String, row: JsonObject, items: List<Item>): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        for (item in items) when (item) {
            is Star -> out.putAll(row)
            is Column -> out[item.alias] = value(row, item.path) ?: JsonNull
            is Embed -> out[item.alias] = embed(table, row, item)
        }
        return JsonObject(out)
    }

    private fun embed(table: String, row: JsonObject, e: Embed): JsonElement {
        fun fits(r: Relation) = e.hint == null || r.name == e.hint || r.column == e.hint
        // When more than one relation fits, this takes the first one listed. PostgREST instead
        // answers an ambiguous embedding with a PGRST201 error unless a hint picks one.
        relations.firstOrNull { it.table == table && it.target == e.table && fits(it) }?.let { r ->
            val key = text(row[r.column]) ?: return JsonNull
            val target = rows(e.table).firstOrNull { text(it[r.targetColumn]) == key } ?: return JsonNull
            return project(e.table, target, e.items)
        }
        relations.firstOrNull { it.table == e.table && it.target == table && fits(it) }?.let { r ->
            val key = text(row[r.targetColumn])
            return JsonArray(rows(e.table).filter { key != null && text(it[r.column]) == key }.map { project(e.table, it, e.items) })
        }
        throw NoRelation("Could not find a relationship between '$table' and '${e.table}' in schema.txt")
    }

    // ---- filters ----

    private fun interface Condition { fun test(row: JsonObject): Boolean }

    private fun filters(url: HttpUrl): List<Condition> = url.queryParameterNames.filter { it !in reserved }.flatMap { name ->
        url.queryParameterValues(name).map { v ->
            val value = v ?: ""
            when (name) {
                "or", "and", "not.or", "not.and" -> group(name, value.removePrefix("(").removeSuffix(")"))
                else -> condition(name, value)
            }
        }
    }

    private fun group(kind: String, inner: String): Condition {
        val parts = split(inner, ',').map { p ->
            val m = Regex("^(not\\.)?(or|and)\\((.*)\\)$").find(p.trim())
            if (m != null) group(m.groupValues[1] + m.groupValues[2], m.groupValues[3])
            else condition(p.trim().substringBefore('.'), p.trim().substringAfter('.'))
        }
        val any = kind.endsWith("or")
        return Condition { row -> (if (any) parts.any { it.test(row) } else parts.all { it.test(row) }) != kind.startsWith("not.") }
    }

    private fun condition(column: String, expr: String): Condition {
        val negate = expr.startsWith("not.")
        val rest = expr.removePrefix("not.")
        val op = rest.substringBefore('.')
        val arg = rest.substringAfter('.', "")
        // An `is` value other than null, true or false tests for null here. PostgREST accepts only
        // null, true, false and unknown, and rejects any other value.
        val test: (JsonElement?) -> Boolean = when (op) {
            "eq", "neq", "gt", "gte", "lt", "lte" -> { v ->
                compare(v, unquote(arg))?.let {
                    when (op) { "eq" -> it == 0; "neq" -> it != 0; "gt" -> it > 0; "gte" -> it >= 0; "lt" -> it < 0; else -> it <= 0 }
                } ?: false
            }
            "like", "ilike" -> {
                // `_` is matched literally here. In SQL LIKE and ILIKE it matches any single
                // character.
                val regex = Regex(unquote(arg).split('*', '%').joinToString(".*") { Regex.escape(it) },
                    if (op == "ilike") setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL) else setOf(RegexOption.DOT_MATCHES_ALL))
                ({ v -> text(v)?.let { regex.matches(it) } ?: false })
            }
            "is" -> when (arg.lowercase()) {
                "null" -> { v -> v == null || v is JsonNull }
                "true" -> { v -> (v as? JsonPrimitive)?.booleanOrNull == true }
                "false" -> { v -> (v as? JsonPrimitive)?.booleanOrNull == false }
                else -> { v -> v == null || v is JsonNull }
            }
            "in" -> {
                val set = split(arg.removePrefix("(").removeSuffix(")"), ',').map { unquote(it.trim()) }.toSet()
                ({ v -> text(v) in set })
            }
            "cs", "cd", "ov" -> {
                val want = list(arg)
                ({ v ->
                    val have = when (v) { is JsonArray -> v.map { text(it) }; is JsonObject -> null; null, JsonNull -> emptyList(); else -> list(text(v)!!) }
                    if (v is JsonObject) arg.startsWith("{\"") && Json.parseToJsonElement(arg).jsonObject.all { (k, x) -> v[k] == x }
                    else when (op) { "cs" -> have!!.containsAll(want); "cd" -> want.containsAll(have!!); else -> have!!.any { it in want } }
                })
            }
            else -> throw IllegalArgumentException("unknown operator $op")
        }
        // A column that no row has is read as missing, so the filter passes or fails as it would
        // on null. PostgREST rejects a filter on a column the table lacks.
        return Condition { row -> test(value(row, column)) != negate }
    }

    /** `{a,b}` (Postgres array) or `["a","b"]` (JSON). */
    private fun list(s: String): List<String?> =
        if (s.startsWith("[")) (Json.parseToJsonElement(s) as JsonArray).map { text(it) }
        else split(s.removePrefix("{").removeSuffix("}"), ',').map { unquote(it.trim()) }.filter { it.isNotEmpty() }

    private fun order(spec: String): Comparator<JsonObject> = split(spec, ',').map { term ->
        val bits = term.trim().split('.')
        val desc = "desc" in bits
        val nullsFirst = if ("nullsfirst" in bits) true else if ("nullslast" in bits) false else desc
        val column = bits.takeWhile { it !in setOf("asc", "desc", "nullsfirst", "nullslast") }.joinToString(".")
        Comparator<JsonObject> { a, b ->
            val x = value(a, column).takeIf { it !is JsonNull }
            val y = value(b, column).takeIf { it !is JsonNull }
            when {
                x == null && y == null -> 0
                x == null -> if (nullsFirst) -1 else 1
                y == null -> if (nullsFirst) 1 else -1
                else -> (compare(x, text(y)!!) ?: 0).let { if (desc) -it else it }
            }
        }
    }.reduce { a, b -> a.then(b) }

    companion object {
        /**
         * `columns` is kept out of filters but is otherwise ignored, so an insert keeps every key
         * sent. PostgREST inserts only the listed columns.
         */
        private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

        /** A column, or a JSON path in it (`metadata->>entity`, `data->a->b`). */
        fun value(row: JsonObject, path: String): JsonElement? {
            // `->` and `->>` both give the stored JSON value here, so a number stays a number.
            // PostgREST gives text for `->>`.
            val keys = path.split(Regex("->>?"))
            var v: JsonElement? = row[keys[0]]
            for (k in keys.drop(1)) v = when (v) {
                is JsonObject -> v[k]
                is JsonArray -> k.toIntOrNull()?.let { v.getOrNull(it) }
                else -> null
            }
            return v
        }

        fun text(v: JsonElement?): String? = when (v) {
            null, JsonNull -> null
            is JsonPrimitive -> v.content
            else -> v.toString()
        }

        /** Orders a stored value against a filter's text: numbers as numbers, timestamps as instants, else text. */
        fun compare(v: JsonElement?, s: String): Int? {
            if (v == null || v is JsonNull) return null
            val t = text(v)!!
            (v as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.let { d -> s.toDoubleOrNull()?.let { return d.compareTo(it) } }
            if ((v as? JsonPrimitive)?.booleanOrNull != null && !(v as JsonPrimitive).isString) return t.compareTo(s.lowercase())
            val a = instant(t); val b = instant(s) ?: instant(s.replace(' ', '+'))
            if (a != null && b != null) return a.compareTo(b)
            return t.compareTo(s)
        }

        private fun instant(s: String): Instant? =
            runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
                ?: runCatching { Instant.parse(s) }.getOrNull()
                ?: runCatching { java.time.LocalDate.parse(s).atStartOfDay(java.time.ZoneOffset.UTC).toInstant() }.getOrNull()
                ?: runCatching { java.time.LocalDateTime.parse(s).toInstant(java.time.ZoneOffset.UTC) }.getOrNull()

        private fun unquote(s: String): String =
            if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) s.substring(1, s.length - 1).replace("\\\"", "\"").replace("\\\\", "\\") else s

        /** Splits on [sep] outside parentheses, braces and double quotes. */
        fun split(s: String, sep: Char): List<String> {
            val out = mutableListOf<String>()
            var depth = 0; var quoted = false; var start = 0; var i = 0
            while (i < s.length) {
                val c = s[i]
                when {
                    c == '\\' && quoted -> i++
                    c == '"' -> quoted = !quoted
                    !quoted && (c == '(' || c == '{' || c == '[') -> depth++
                    !quoted && (c == ')' || c == '}' || c == ']') -> depth--
                    !quoted && depth == 0 && c == sep -> { out += s.substring(start, i); start = i + 1 }
                }
                i++
            }
            out += s.substring(start)
            return out
        }
    }
}
