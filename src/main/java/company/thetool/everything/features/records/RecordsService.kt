/*
 * Builds REST paths from list queries and reads and writes records, option lists, saved views,
 * layouts, tags and contact data, using `Api` for HTTP endpoints and `Db` for table queries,
 * updates and RPC. Most read helpers wrap their call in `runCatching` and fall back to an empty or
 * default result, while most writes let failures reach the caller. `savedViews` runs its three
 * reads concurrently and waits for all of them. Each inline `update` increments the Compose
 * `saves` state so observers can reload.
 */
package company.thetool.everything.features.records

import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.Db
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.time.Instant

/** [RecordsService] — query builders and the per-entity CRUD + bulk + option
 *  + layout + tag helpers, backed by [Api] and [Db]. */
object RecordsService {

    /**
     * The `userId` property already compiles to a JVM getter named `getUserId()`, so this function
     * is renamed on the JVM to avoid a clash.
     */
    @JvmName("currentUserId")
    fun getUserId(): String? = Auth.userId
    val userId: String? get() = Auth.userId

    /**
     * These are thin pass-throughs to `Api`, so callers in this object need not import it.
     */
    suspend fun get(path: String): JsonElement = Api.getJson(path)
    suspend fun post(path: String, body: Map<String, Any?> = emptyMap()): JsonElement = Api.postJson(path, body)
    suspend fun patch(path: String, body: Map<String, Any?>): JsonElement = Api.patchJson(path, body)
    suspend fun delete(path: String, body: Map<String, Any?>? = null): JsonElement = Api.deleteJson(path, body)

    /**
     * Array elements that are not JSON objects are dropped rather than failing.
     */
    suspend fun rows(q: Db.Query): List<JsonObject> =
        q.execute().array.mapNotNull { it as? JsonObject }

    /**
     * This fetches the whole result and keeps the first row; it does not add a limit to the query.
     */
    suspend fun row(q: Db.Query): JsonObject? = rows(q).firstOrNull()

    fun enc(s: String): String = Uri.encode(s)

    /**
     * The extra pairs come first, then `q` and `filters` only when non-empty, then `sort` and
     * `dir` always. For example, search " acme " with sort "name", dir "asc" and extra idsOnly=1
     * gives "idsOnly=1&q=acme&sort=name&dir=asc".
     */
    private fun listQuery(query: RecordListQuery, extra: List<Pair<String, String>>): String {
        val pairs = buildList {
            addAll(extra)
            val q = query.search.trim()
            if (q.isNotEmpty()) add("q" to q)
            if (query.filters.isNotEmpty()) add("filters" to query.filtersJson)
            add("sort" to query.sort); add("dir" to query.dir)
        }
        // Only values are percent-encoded; keys are written as they are.
        return pairs.joinToString("&") { "${it.first}=${enc(it.second)}" }
    }

    /** Paged listing from `/page-data`. */
    suspend fun listPage(entity: RecordEntity, query: RecordListQuery, page: Int, pageSize: Int = 100): JsonElement =
        get("/api/${entity.apiSegment}/page-data?${listQuery(query, emptyList())}&page=$page&pageSize=$pageSize&fallback=1")

    /** Per-status counts. */
    suspend fun statusCounts(entity: RecordEntity, values: List<String>): Map<String, Int> {
        // An empty list returns early, so no request is sent.
        if (values.isEmpty()) return emptyMap()
        // All values travel as one comma-joined, encoded parameter; a response that is not an
        // object yields an empty map.
        val res = get("/api/${entity.apiSegment}/status-counts?values=${enc(values.joinToString(","))}") as? JsonObject
            ?: return emptyMap()
        // Entries whose value has no numeric reading are skipped, and `toInt` truncates, so 3.7
        // becomes 3.
        return res.entries.mapNotNull { (k, v) -> v.asDouble()?.let { k to it.toInt() } }.toMap()
    }

    /** Every id matching the current filters. */
    suspend fun allMatchingIds(entity: RecordEntity, query: RecordListQuery): List<String> {
        // This uses the same page-data endpoint with idsOnly=1 placed first and no page, pageSize
        // or fallback parameters.
        val res = get("/api/${entity.apiSegment}/page-data?${listQuery(query, listOf("idsOnly" to "1"))}") as? JsonObject
            ?: return emptyList()
        return res.strs("ids") ?: emptyList()
    }

    suspend fun recordStatuses(): List<RecordOption> {
        // A failed request falls back to the built-in default statuses.
        val raw = runCatching { get("/api/record-statuses") }.getOrNull() ?: return RecordOption.defaultStatuses
        // The defaults are also used when no entry parses into an option.
        return raw.asObjects().mapNotNull(RecordOption::of).ifEmpty { RecordOption.defaultStatuses }
    }

    suspend fun options(path: String): List<RecordOption> {
        // Unlike `recordStatuses`, there is no default list here; a failure or unparsable entries
        // give fewer or no options.
        val raw = runCatching { get(path) }.getOrNull()
        return raw.asObjects().mapNotNull(RecordOption::of)
    }

    suspend fun personas(): List<RecordOption> = options("/api/personas")
    suspend fun departments(): List<RecordOption> = options("/api/departments")
    suspend fun sources(entity: RecordEntity): List<RecordOption> = options(RecordOptionKind.Source.endpoint(entity))

    data class SavedViews(val views: List<RecordSavedView>, val defaultId: String?, val pinned: List<String>)

    /** Every saved view, the user's default and the pinned-to-sidebar ids,
     *  read in parallel. */
    suspend fun savedViews(entity: RecordEntity): SavedViews = coroutineScope {
        // Each child catches its own failure, so one failing read gives a null or empty part
        // instead of cancelling the other two.
        val viewsD = async { runCatching { get("/api/saved-views/${entity.apiSegment}") as? JsonObject }.getOrNull() }
        val userD = async {
            runCatching {
                // With no signed-in user, the preferences query is skipped and the default id is
                // null.
                val uid = Auth.userId ?: return@runCatching null
                Db.from("user_preferences").select("default_saved_view_id")
                    .eq("user_id", uid).maybeSingle().execute()
            }.getOrNull()
        }
        val navD = async {
            runCatching {
                // Pinned views are nav items whose parent is "entity_" plus the layout key; items
                // without a saved_view_id are skipped.
                Db.from("nav_items").select("saved_view_id")
                    .eq("entity_type", entity.layoutKey).eq("parent_id", "entity_${entity.layoutKey}").execute()
                    .array.mapNotNull { it.objOrNull()?.str("saved_view_id") }
            }.getOrDefault(emptyList())
        }
        val response = viewsD.await()
        // Views without an id are dropped, and a missing name becomes an empty string.
        val views = response?.rows("views").orEmpty().mapNotNull { o -> o.str("id")?.let { RecordSavedView.of(o).copy(id = it, name = o.str("name") ?: "") } }
        SavedViews(views, userD.await()?.str("default_saved_view_id"), navD.await())
    }

    /** Active layout for the entity, else the first one. */
    suspend fun layoutSpec(entity: RecordEntity): RecordLayoutSpec {
        val rows = runCatching {
            rows(Db.from("layout_views").select("id,name,layout,sort_order,is_active")
                .eq("entity_type", entity.layoutKey).order("sort_order"))
        }.getOrNull().orEmpty()
        // A failed query and an empty table both give the default spec.
        if (rows.isEmpty()) return RecordLayoutSpec()
        // Rows are ordered by sort_order, so this picks the first active row, else the row with
        // the lowest sort_order.
        val active = rows.firstOrNull { it.flag("is_active") } ?: rows[0]
        return RecordLayoutSpec(active["layout"])
    }

    /** Mark exactly the user-edited fields as manually edited. Failures are
     *  ignored. */
    suspend fun markManuallyEdited(entity: RecordEntity, id: String, fields: List<String>) {
        // If the fields resolve to nothing, no RPC is made.
        val names = RecordManualOverrides.resolve(entity, fields)
        if (names.isEmpty()) return
        runCatching {
            Db.rpc(
                "add_manual_overrides",
                mapOf("p_table" to entity.table, "p_id" to id, "p_fields" to names),
            ).execute()
        }
    }

    /** Inline update (stamps `updated_at`); returns the updated row. */
    suspend fun update(entity: RecordEntity, id: String, values: Map<String, Any?>): JsonObject? =
        row(Db.from(entity.table).update(values + ("updated_at" to Instant.now().toString()), true).eq("id", id)).also { saves.intValue++ }

    /** Counts the updates done; the list reloads on each, so a record left at once is listed as it was saved. */
    val saves = mutableIntStateOf(0)

    /** Bulk action on the given ids through the server bulk endpoint. */
    suspend fun bulk(entity: RecordEntity, ids: List<String>, action: String, columns: Map<String, Any?> = emptyMap()) {
        // The scope always lists explicit ids rather than a filter.
        val body: MutableMap<String, Any?> = mutableMapOf("scope" to mapOf("kind" to "ids", "ids" to ids), "action" to action)
        // Column values, plus an empty customFields list, are sent only for the "update" action;
        // other actions send just scope and action.
        if (action == "update") {
            body["columns"] = columns
            body["customFields"] = emptyList<Any?>()
        }
        post("/api/${entity.apiSegment}/bulk", body)
    }

    /**
     * This returns null when the response does not parse into an option.
     */
    suspend fun createOption(kind: RecordOptionKind, entity: RecordEntity, label: String, color: String = kind.defaultColor): RecordOption? =
        RecordOption.of(post(kind.endpoint(entity), mapOf("label" to label, "color" to color)))

    suspend fun updateOption(kind: RecordOptionKind, entity: RecordEntity, id: String, changes: Map<String, Any?>): RecordOption? =
        RecordOption.of(patch(kind.endpoint(entity), changes + ("id" to id)))

    suspend fun deleteOption(kind: RecordOptionKind, entity: RecordEntity, id: String) {
        // The id goes in the query string instead of a request body.
        Api.deleteJson("${kind.endpoint(entity)}?id=${enc(id)}")
    }

    suspend fun reorderOptions(kind: RecordOptionKind, entity: RecordEntity, ids: List<String>) {
        post("${kind.endpoint(entity)}/reorder", mapOf("orderedIds" to ids))
    }

    suspend fun searchCompanies(q: String, excluding: String? = null): List<JsonObject> {
        var query = Db.from("companies").select("id, name, domain, logo_url")
        val term = q.trim()
        // `ilike` with % on both sides matches the term anywhere in the name, ignoring case; a
        // blank query lists all companies.
        if (term.isNotEmpty()) query = query.ilike("name", "%$term%")
        if (excluding != null) query = query.neq("id", excluding)
        // At most 20 results, ordered by name; any failure gives an empty list.
        return runCatching { rows(query.order("name").limit(20)) }.getOrElse { emptyList() }
    }

    suspend fun searchContacts(q: String): List<JsonObject> =
        runCatching { get("/api/contacts/search?q=${enc(q)}").asObjects() }.getOrElse { emptyList() }

    suspend fun allTags(): List<JsonObject> =
        (runCatching { get("/api/tags") }.getOrNull() as? JsonObject)?.rows("tags") ?: emptyList()

    suspend fun tagsFor(entityType: String, ids: List<String>): Map<String, List<JsonObject>> {
        if (ids.isEmpty()) return emptyMap()
        // All ids are fetched in one request as a comma-joined list.
        val result = runCatching { get("/api/tags/entities?entity_type=$entityType&entity_ids=${ids.joinToString(",")}") }.getOrNull()
        val obj = result as? JsonObject ?: return emptyMap()
        // Every requested id gets an entry, keyed by that id in the response object, even when the
        // server returns nothing for it.
        return ids.associateWith { obj[it].asObjects() }
    }

    suspend fun applyTag(entityType: String, ids: List<String>, tagId: String) {
        post("/api/tags/entities", mapOf("entity_type" to entityType, "entity_ids" to ids, "tag_id" to tagId))
    }

    suspend fun removeTag(entityType: String, id: String, tagId: String) {
        // Failures are swallowed here, while `applyTag` lets them reach the caller.
        runCatching { delete("/api/tags/entities?entity_type=$entityType&entity_id=$id&tag_id=$tagId") }
    }

    /**
     * The created tag is read from the response's "tag" field; null if the response is not an
     * object.
     */
    suspend fun createTag(name: String, color: String = "#E5E0EE"): JsonObject? =
        (post("/api/tags", mapOf("name" to name, "color" to color)) as? JsonObject)?.row("tag")

    /** Workspace members. */
    suspend fun members(): List<JsonObject> {
        // A failed request or a missing "members" field gives an empty list.
        val res = runCatching { (get("/api/workspace/members") as? JsonObject)?.rows("members") }.getOrNull()
        return res ?: emptyList()
    }

    /** A contact's email and phone channel rows, primary first. */
    suspend fun channelRows(contactId: String): List<JsonObject> =
        rows(Db.from("contact_emails").select("*").eq("contact_id", contactId).order("is_primary", ascending = false)) +
            rows(Db.from("contact_phones").select("*").eq("contact_id", contactId).order("is_primary", ascending = false))

    /** Rows of [table] matching one raw PostgREST filter pair (see Db.Query.sqlEq), at most [limit]. */
    suspend fun select(table: String, filter: Pair<String, String>, limit: Int): List<JsonObject> =
        rows(Db.from(table).select("*").where(filter.first, filter.second).limit(limit))
}
