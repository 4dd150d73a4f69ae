package company.thetool.everything.features.records

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// State for one records list: the query, the loaded rows, the side-data maps that give each
// row its context, the tag cache, the saved views, the board toggle and the selection set.
// The screens built on it read and write this one object instead of keeping their own copies.
//
// The filter fields and the statuses start from static fallbacks until the server
// catalogues load.
class RecordListStore(val entity: RecordEntity) : RecordOptionEditor {
    companion object {
        /** Keeps the list's query (search, filter chips, sort), saved view and layout while a pushed page covers it, as the
         *  nav keeps a screen's saved state; the rows load again for that query, and the default view isn't applied over it. */
        fun saver(entity: RecordEntity) = listSaver<RecordListStore, Any?>(
            save = { listOf(it.query.search, it.query.filtersJson, it.query.sort, it.query.dir, it.activeViewId, it.board) },
            restore = { s -> RecordListStore(entity).apply {
                query = RecordListQuery(s[0] as String, (AppJson.parse(s[1] as String) as JsonArray).mapNotNull { RecordFilter.of(it) }, s[2] as String, s[3] as String)
                activeViewId = s[4] as String?; board = s[5] as Boolean; appliedDefault = true
            } },
        )
    }

    val pageSize = 100
    private var appliedDefault = false
    private var generation = 0
    private var page = 0

    var query by mutableStateOf(RecordListQuery())
    var rows by mutableStateOf<List<JsonObject>>(emptyList())
    var total by mutableStateOf(0)
    var loading by mutableStateOf(true)
    var loadingMore by mutableStateOf(false)
    var failure by mutableStateOf<String?>(null)
    // Set when the list endpoint answers 409. The screen shows a dedicated state for it
    // instead of a generic error.
    var unsupported by mutableStateOf(false)

    var experiences by mutableStateOf<Map<String, List<JsonObject>>>(emptyMap())
    var docTitles by mutableStateOf<Map<String, List<String>>>(emptyMap())
    var people by mutableStateOf<Map<String, List<Pair<String, String?>>>>(emptyMap())
    var statuses by mutableStateOf(RecordOption.defaultStatuses)
    var personas by mutableStateOf<List<RecordOption>>(emptyList())
    var departments by mutableStateOf<List<RecordOption>>(emptyList())
    var sources by mutableStateOf<List<RecordOption>>(emptyList())
    var counts by mutableStateOf<Map<String, Int>?>(null)
    var allTags by mutableStateOf<List<JsonObject>>(emptyList())
    var tags by mutableStateOf<Map<String, List<JsonObject>>>(emptyMap())
    // null = the server returned no catalogue (or it failed); we fall back to the static
    // RecordFilterField.fallback set.
    var filterCatalog by mutableStateOf<List<RecordFilterField>?>(null)
    var views by mutableStateOf<List<RecordSavedView>>(emptyList())
    var pinnedIds by mutableStateOf<List<String>>(emptyList())
    var activeViewId by mutableStateOf<String?>(null)

    // Starts as the list; applying a saved view with the kanban layout switches it on.
    var board by mutableStateOf(false)
    var selecting by mutableStateOf(false)
    var selected by mutableStateOf<Set<String>>(emptySet())

    val activeView: RecordSavedView? get() = views.firstOrNull { it.id == activeViewId }
    val hasMore: Boolean get() = rows.size < total

    // The live filter surface, server-fed when available.
    val filterFields: List<RecordFilterField>
        get() = filterCatalog ?: RecordFilterField.fallback(entity)

    /**
     * Keys absent from the server catalogue still resolve through the static fallback.
     */
    fun filterField(key: String): RecordFilterField? =
        filterFields.firstOrNull { it.key == key }
            ?: RecordFilterField.fallback(entity).firstOrNull { it.key == key }

    /**
     * A null status matches the option whose value is "none".
     */
    fun statusOption(value: String?): RecordOption? =
        statuses.firstOrNull { it.value == (value ?: "none") }

    fun options(kind: RecordOptionKind): List<RecordOption> = when (kind) {
        RecordOptionKind.Status -> statuses
        RecordOptionKind.Persona -> personas
        RecordOptionKind.Department -> departments
        RecordOptionKind.Source -> sources
    }

    private fun setOptions(kind: RecordOptionKind, value: List<RecordOption>) {
        when (kind) {
            RecordOptionKind.Status -> statuses = value
            RecordOptionKind.Persona -> personas = value
            RecordOptionKind.Department -> departments = value
            RecordOptionKind.Source -> sources = value
        }
    }

    // 1. Filter catalogue for this table. A failure keeps the static fallback, so the filter
    //    sheet is never empty.
    suspend fun loadFilterCatalog() {
        // A loaded catalogue is never fetched again. An empty field list leaves it null, so the
        // next call retries.
        if (filterCatalog != null) return
        val data = runCatching { RecordsService.get("/api/filters/catalog?table=${entity.apiSegment}") }
            .getOrNull() as? JsonObject ?: return
        run {
            val fields = asObjects(data["fields"]).mapNotNull { RecordFilterField.of(it) }
            if (fields.isNotEmpty()) filterCatalog = fields
        }
    }

    // Everything the screen needs beyond the first page, fetched in parallel.
    suspend fun loadChrome() = coroutineScope {
        val statusDeferred = async { fetchRecordStatuses() }
        val viewsDeferred = async { fetchSavedViews() }
        val sourcesDeferred = async { fetchSources() }
        val tagsDeferred = async { RecordsService.allTags() }

        statuses = statusDeferred.await()
        val savedViews = viewsDeferred.await()
        views = savedViews.views
        pinnedIds = savedViews.pinned

        // These two requests start only after statuses and views have been awaited. Other entities
        // keep empty persona and department lists.
        if (entity == RecordEntity.Person) {
            val personasDeferred = async { RecordsService.personas() }
            val departmentsDeferred = async { fetchDepartments() }
            personas = personasDeferred.await()
            departments = departmentsDeferred.await()
        }
        sources = sourcesDeferred.await()
        allTags = tagsDeferred.await()

        // Runs after statuses is assigned because counts are requested for those status values.
        refreshCounts()

        // Started without awaiting its result.
        async { prefetchRecordDetails() }

        // The saved default view is applied only on the first call. The flag is set even when no
        // default exists, so a later refresh never overrides a view the user picked.
        if (!appliedDefault) {
            val defaultId = savedViews.defaultId
            savedViews.views.firstOrNull { it.id == defaultId }?.let { apply(it) }
        }
        appliedDefault = true
    }

    // A failed count request keeps the previous counts.
    suspend fun refreshCounts() {
        // A null result is treated the same as a failure.
        counts = runCatching { RecordsService.statusCounts(entity, statuses.map { it.value }) }.getOrNull() ?: counts
    }

    // Page 1. Superseded requests are dropped so a fast filter change can't paint stale rows.
    suspend fun reload(keepRows: Boolean = false) {
        // Every reload takes a new generation number. A response is used only if no later reload
        // has started, and loadMore compares against the same counter, so a reload also discards
        // any page still in flight.
        val mine = ++generation
        if (!keepRows) loading = true
        failure = null
        unsupported = false
        try {
            val data = RecordsService.listPage(entity, query, 0, pageSize)
            if (mine != generation) return
            // Rows and context maps are cleared only once the response arrives. With keepRows the
            // old rows stay visible during the fetch. absorb merges into whatever is present, so
            // clearing first keeps stale rows and map entries out.
            rows = emptyList()
            experiences = emptyMap(); docTitles = emptyMap(); people = emptyMap(); tags = emptyMap()
            absorb(data)
            page = 0
            loading = false
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is never shown as a failure.
            throw error
        } catch (error: Exception) {
            if (mine != generation) return
            if (error is Api.Failure && error.status == 409) {
                // Not a fault to retry: rows stay empty and `unsupported` switches the screen
                // to its own copy.
                rows = emptyList()
                total = 0
                unsupported = true
            } else {
                failure = error.message ?: "Something went wrong."
            }
            loading = false
        }
    }

    suspend fun loadMore() {
        if (!hasMore || loadingMore || loading) return
        loadingMore = true
        val mine = generation
        val next = page + 1
        try {
            // A failed page leaves page unchanged, so the next loadMore asks for the same page
            // again. The finally block still clears loadingMore.
            val data = runCatching { RecordsService.listPage(entity, query, next, pageSize) }.getOrNull() ?: return
            if (mine != generation) return
            absorb(data)
            page = next
        } finally {
            loadingMore = false
        }
    }

    // Merges a response page into the flat row set and all its context maps.
    private suspend fun absorb(data: JsonElement) {
        val page = data as? JsonObject ?: return
        val pageRows = asObjects(page[if (entity == RecordEntity.Person) "contacts" else "companies"])
        // A row whose id is already loaded is skipped, and tags are fetched only for the new rows.
        // A page that repeats rows therefore adds only the unseen ones.
        val seen = rows.map { it.id }.toSet()
        val fresh = pageRows.filter { it.id !in seen }
        rows = rows + fresh
        // Without a "total" the loaded count is used, which makes hasMore false and stops paging.
        total = page.intOf("total") ?: rows.size

        if (entity == RecordEntity.Person) {
            experiences = experiences + (page.row("contactExperiences") ?: JsonObject(emptyMap()))
                .mapValues { asObjects(it.value) }
            docTitles = docTitles + (page.row("contactDocuments") ?: JsonObject(emptyMap()))
                .mapValues { (_, value) -> asObjects(value).mapNotNull { it.text("title") } }
        } else {
            docTitles = docTitles + (page.row("companyDocuments") ?: JsonObject(emptyMap()))
                .mapValues { (_, value) -> asObjects(value).mapNotNull { it.text("title") } }
            people = people + (page.row("companyContacts") ?: JsonObject(emptyMap())).mapValues { (_, value) ->
                asObjects(value).mapNotNull { person ->
                    (person.text("name") ?: return@mapNotNull null) to (person.text("imageUrl") ?: person.text("image_url"))
                }
            }
        }
        tags = tags + RecordsService.tagsFor(entity.customFieldEntity, fresh.map { it.id })
    }

    // Swaps the whole view atomically — saved queries don't merge with each other.
    fun apply(view: RecordSavedView?) {
        Haptic.selection()
        activeViewId = view?.id
        query = view?.query ?: RecordListQuery()
        // A null view or any other layout turns the board off.
        board = view?.view == "kanban"
    }

    fun toggleSelected(id: String) {
        // Selection feedback tick.
        Haptic.selection()
        // Removing the last selected id leaves selecting on. Only endSelection leaves the mode.
        selected = if (id in selected) selected - id else selected + id
        if (selected.isNotEmpty()) selecting = true
    }

    fun endSelection() {
        selecting = false
        selected = emptySet()
    }

    // Drops the given rows locally and shrinks the total to match.
    fun remove(ids: Set<String>) {
        rows = rows.filter { it.id !in ids }
        // ids are counted even if they are not loaded. Example: total 2 with 3 ids gives 0, not
        // -1.
        total = maxOf(0, total - ids.size)
    }

    // Merges a saved row into its loaded copy — used after an inline edit returns the fresh record.
    fun replace(row: JsonObject) {
        // Map plus: keys in the saved row win, and keys it lacks keep their loaded values.
        rows = rows.map { if (it.id == row.id) JsonObject(it + row) else it }
    }

    private fun setRow(id: String, row: JsonObject) {
        rows = rows.map { if (it.id == id) row else it }
    }

    // Updates one row optimistically and persists the change; a failed save restores the
    // previous row.
    suspend fun save(id: String, field: String, value: Any?) {
        val row = rows.firstOrNull { it.id == id } ?: return
        val previous = row
        val patch = mutableMapOf<String, Any?>(field to value)
        // Changing the email to a different value also resets email_status to "no_status" in the
        // same patch. Saving the same email leaves it alone.
        if (field == "email" && value != row.raw(field)) patch["email_status"] = "no_status"
        setRow(id, row.with(patch))
        Haptic.selection()
        try {
            val saved = RecordsService.update(entity, id, patch)
            saved?.let { replace(it) }
            RecordsService.markManuallyEdited(entity, id, listOf(field))
            if (field == "email_status" && entity == RecordEntity.Person) {
                // Best-effort sync of the primary email row. A failure here does not roll back the
                // list row.
                runCatching {
                    Db.from("contact_emails")
                        .update(mapOf("email_status" to value, "updated_at" to Instant.now().toString()))
                        .eq("contact_id", id)
                        .eq("is_primary", true)
                        .execute()
                }
            }
            if (field == "status") refreshCounts()
        } catch (error: Exception) {
            setRow(id, previous)
            Toasts.error(error.message.orEmpty().ifEmpty { "Failed to update $field" })
        }
    }

    suspend fun setCompany(id: String, company: JsonObject?) {
        val previous = rows.firstOrNull { it.id == id } ?: return
        // The company display fields (the embedded company the row reads first among them) are filled
        // locally, but only company_id is sent. A null company clears them all.
        setRow(
            id,
            previous.with(
                "company" to company,
                "company_id" to company?.id,
                "company_name" to company?.text("name"),
                "company_domain" to company?.text("domain"),
                "company_logo_url" to company?.text("logo_url"),
            )
        )
        Haptic.selection()
        try {
            RecordsService.update(entity, id, mapOf("company_id" to company?.id))
        } catch (error: Exception) {
            setRow(id, previous)
            Toasts.error("Failed to update company")
        }
    }

    // 3. Inline option editing for the list's own option sets.

    override suspend fun create(kind: RecordOptionKind, label: String, color: String?): String? =
        try {
            // Returns the new option's value, or null when the request fails or returns nothing.
            RecordsService.createOption(kind, entity, label, color ?: kind.defaultColor)
                ?.also { setOptions(kind, options(kind) + it) }
                ?.value
        } catch (error: Exception) {
            Toasts.error("Failed to create ${kind.noun}")
            null
        }

    override suspend fun rename(kind: RecordOptionKind, value: String, label: String) =
        update(kind, value, mapOf("label" to label))

    override suspend fun recolor(kind: RecordOptionKind, value: String, color: String) =
        update(kind, value, mapOf("color" to color))

    private suspend fun update(kind: RecordOptionKind, value: String, patch: Map<String, Any?>) {
        val list = options(kind)
        val index = list.indexOfFirst { it.value == value }
        // Options without an editableId are left as they are and no request is made.
        val id = list.getOrNull(index)?.editableId ?: return
        // A null response leaves the list unchanged. The update replaces the option at its old
        // index, so the order is kept.
        runCatching { RecordsService.updateOption(kind, entity, id, patch) }
            .onSuccess { it?.let { updated -> list.toMutableList().apply { set(index, updated) }.let { copy -> setOptions(kind, copy) } } }
            .onFailure { Toasts.error(it.message ?: "Failed to update ${kind.noun}") }
    }

    override suspend fun remove(kind: RecordOptionKind, value: String) {
        val list = options(kind)
        val id = list.firstOrNull { it.value == value }?.editableId ?: return
        // The option is removed first. A failed delete restores the whole list as it was before.
        setOptions(kind, list.filterNot { it.value == value })
        runCatching { RecordsService.deleteOption(kind, entity, id) }
            .onFailure {
                setOptions(kind, list)
                Toasts.error("Failed to delete ${kind.noun}")
            }
    }

    override suspend fun reorder(kind: RecordOptionKind, values: List<String>) {
        val list = options(kind)
        // Example: options [a, b, c] with values [c, x, a] become [c, a, b]. Unknown values are
        // dropped and unmentioned options follow in their old order.
        val updated = values.mapNotNull { v -> list.firstOrNull { it.value == v } } + list.filterNot { it.value in values }
        setOptions(kind, updated)
        val ids = updated.mapNotNull { it.editableId }
        // When no option has an editableId, only the local order changes and no request is sent.
        if (ids.isEmpty()) return
        runCatching { RecordsService.reorderOptions(kind, entity, ids) }.onFailure {
            setOptions(kind, list)
            Toasts.error("Failed to reorder")
        }
    }

    suspend fun toggleTag(id: String, tagId: String) {
        val customFieldEntity = entity.customFieldEntity
        val applied = tags[id]?.any { it.id == tagId } == true
        Haptic.selection() // tap / commit
        if (applied) {
            tags = tags + (id to (tags[id] ?: emptyList()).filterNot { it.id == tagId })
            RecordsService.removeTag(customFieldEntity, id, tagId)
        } else {
            // A tag missing from allTags is not shown on the row, but the apply request is still
            // sent.
            allTags.firstOrNull { it.id == tagId }?.let { tags = tags + (id to (tags[id] ?: emptyList()) + it) }
            runCatching {
                RecordsService.applyTag(customFieldEntity, listOf(id), tagId)
            }.onFailure {
                tags = tags + (id to (tags[id] ?: emptyList()).filterNot { it.id == tagId })
                Toasts.error("Failed to apply tag")
            }
        }
    }

    suspend fun createTag(id: String, name: String) {
        val tag = runCatching { RecordsService.createTag(name) }.getOrNull()
        if (tag == null) {
            Toasts.error("Failed to create tag")
            return
        }
        if (allTags.none { it.id == tag.id }) allTags = allTags + tag
        toggleTag(id, tag.id)
    }

    // 4. Status board. Moving a card is a status edit on that one row, rolled back if the
    //    update fails.
    suspend fun move(row: JsonObject, status: String) {
        // The loaded copy is looked up by id, so the optimistic change builds on the current row
        // rather than the dragged snapshot.
        val target = rows.firstOrNull { it.id == row.id } ?: return
        val previous = target
        Haptic.medium() // commit — the dropped card settles into the new column
        setRow(row.id, target.with("status" to status))
        try {
            RecordsService.update(entity, row.id, mapOf("status" to status))
            refreshCounts()
        } catch (error: Exception) {
            setRow(row.id, previous)
            Toasts.error(error.message.orEmpty().ifEmpty { "Failed to update status" })
        }
    }

    // 5. CSV is built here, client-side, from the selected rows.
    fun csv(): String {
        // Rows keep list order. Selected ids that are not loaded are left out.
        val chosen = rows.filter { it.id in selected }
        val columns: List<Pair<String, String>> = if (entity == RecordEntity.Person) listOf(
            "name" to "Name", "email" to "Email", "status" to "Status", "persona" to "Persona",
            "job_title" to "Title", "company_name" to "Company", "phone" to "Phone",
            "headline" to "Headline", "location" to "Location", "linkedin_url" to "LinkedIn",
            "source" to "Source", "notes" to "Notes",
        ) else listOf(
            "name" to "Name", "domain" to "Domain", "status" to "Status", "industry" to "Industry",
            "employee_count" to "Employees", "headquarters" to "Headquarters",
            "website_url" to "Website", "linkedin_url" to "LinkedIn",
            "phone_number" to "Phone", "notes" to "Notes",
        )
        // Quotes a cell that contains a comma, quote or newline, doubling inner quotes.
        fun escape(text: String): String =
            if (text.any { it in ",\"\n" }) "\"${text.replace("\"", "\"\"")}\"" else text

        return buildString {
            append(columns.joinToString(",") { it.second }).append('\n')
            chosen.forEach { row ->
                append(
                    columns.joinToString(",") { (key) ->
                        val listed = row.strs(key)
                        // List values are joined with ", ", so such cells always get quoted. A
                        // missing key gives an empty cell.
                        escape(if (listed.isNotEmpty()) listed.joinToString(", ") else row.raw(key) ?: "")
                    }
                ).append('\n')
            }
        }
    }
}
