package company.thetool.everything.features.deals

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/// Single source of truth for the deals module.
///
/// Loads the whole list in one round trip, then applies the pipeline + text/stage/priority/activity
/// filters client-side. The active pipeline is sticky across launches via SharedPreferences.
/// Mutations are optimistic — kanban drag / stage change / edit apply to local state instantly.
object DealsStore {

    private val prefs: SharedPreferences get() = EverythingApp.prefs

    enum class ViewMode {
        Table,
        Kanban,
    }

    enum class Sort(val label: String) {
        Created("Newest"),
        Name("Name"),
        Stage("Stage"),
        Amount("Amount"),
        Priority("Priority"),
        LastActivity("Last Activity"),
        CloseDate("Close Date"),
    }

    var data by mutableStateOf<DealsListData?>(null)
        private set
    var deals by mutableStateOf<List<DealRecord>>(emptyList())

    /** Per-pipeline stage cache. */
    private var stagesByPipeline by mutableStateOf<Map<String, List<DealStage>>>(emptyMap())
    var failure by mutableStateOf<String?>(null)
        private set

    var currentPipelineId by mutableStateOf<String?>(null)
        private set

    /// Sticky list/kanban layout, shared across launches; falls back to Table when nothing valid
    /// is stored.
    var view by mutableStateOf(
        runCatching { ViewMode.valueOf(prefs.getString("list-view:deals", "Table")!!) }
            .getOrDefault(ViewMode.Table)
    )
        private set

    /** Kanban footer aggregate — sticky across launches. */
    var metric by mutableStateOf(
        runCatching { DealMetric.valueOf(prefs.getString("deals-kanban-metric", "ARR")!!.uppercase()) }
            .getOrDefault(DealMetric.ARR)
    )
        private set

    var search by mutableStateOf("")
    var stageFilter by mutableStateOf<Set<String>>(emptySet())
    var priorityFilter by mutableStateOf<Set<String>>(emptySet())
    var activityFilter by mutableStateOf<String?>(null)
    var sort by mutableStateOf(Sort.Created)

    /** Ids optimistically deleted, hidden until undo wins or the server confirms. */
    var pendingDeletes by mutableStateOf<Set<String>>(emptySet())
        internal set

    // MARK: - View mode

    /** Switches layout and remembers it. */
    fun chooseView(v: ViewMode) {
        view = v
        // An unknown stored name falls back to Table on read.
        prefs.edit().putString("list-view:deals", v.name).apply()
    }

    fun chooseMetric(m: DealMetric) {
        metric = m
        // Stored lowercase and uppercased on read. An unreadable value falls back to ARR.
        prefs.edit().putString("deals-kanban-metric", m.name.lowercase()).apply()
    }

    // MARK: - Load

    /** Fetches everything in one trip. Resolves currentPipelineId from the saved, current or
     *  default pipeline. */
    suspend fun load() {
        try {
            val loaded = DealsService.listData()
            data = loaded
            deals = loaded.deals
            failure = null
            val savedId = prefs.getString("deals-pipeline-id", null)
            currentPipelineId = when {
                // Resolution order is: saved id, then the in-memory id, then the server default,
                // then the first pipeline. Each id is used only if it still exists in the loaded
                // list, and the result is null when there are no pipelines.
                savedId != null && loaded.pipelines.any { it.id == savedId } -> savedId
                currentPipelineId != null && loaded.pipelines.any { it.id == currentPipelineId } ->
                    currentPipelineId
                else -> loaded.defaultPipelineId ?: loaded.pipelines.firstOrNull()?.id
            }
            loadStages(pipelineId = currentPipelineId)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled load stops its coroutine instead of showing
            // up as an error message.
            if (e is CancellationException) throw e
            failure = e.message ?: "Something went wrong."
        }
    }

    /** Cache key for stages when no pipeline id is given. */
    private const val DEFAULT_PIPELINE_KEY = "__default__"

    /** Lazily fetches stages for [pipelineId]; no-op if already cached unless [force]. */
    suspend fun loadStages(pipelineId: String?, force: Boolean = false) {
        val cacheKey = pipelineId ?: DEFAULT_PIPELINE_KEY
        // A failed fetch caches nothing, so the next call tries again.
        if (!force && stagesByPipeline[cacheKey] != null) return
        runCatching { DealsService.stages(pipelineId) }.getOrNull()?.let {
            stagesByPipeline = stagesByPipeline + (cacheKey to it)
        }
    }

    fun stages(pipelineId: String?): List<DealStage> = stagesByPipeline[pipelineId ?: DEFAULT_PIPELINE_KEY] ?: emptyList()

    // MARK: - Pipelines

    val pipelines: List<DealPipeline> get() = data?.pipelines ?: emptyList()
    val defaultPipelineId: String? get() = data?.defaultPipelineId
    val stages: List<DealStage> get() = stages(currentPipelineId)

    fun selectPipeline(id: String) {
        Haptic.selection()
        currentPipelineId = id
        prefs.edit().putString("deals-pipeline-id", id).apply()
        // The stage filter is cleared because stage values belong to the previous pipeline.
        stageFilter = emptySet()
        // stages stays empty until this fetch completes.
        AppSession.scope.launch {
            loadStages(id)
        }
    }

    fun contacts(dealId: String): List<DealEntityChip> = data?.dealContacts?.get(dealId) ?: emptyList()
    fun companies(dealId: String): List<DealEntityChip> = data?.dealCompanies?.get(dealId) ?: emptyList()
    fun documents(dealId: String): List<Pair<String, String>> = data?.dealDocuments?.get(dealId) ?: emptyList()

    fun referrer(deal: DealRecord): DealEntityChip? =
        deal.referredBy?.let { data?.referredByContacts?.get(it) }

    // MARK: - Selectors

    /** Whether a deal belongs to the selected pipeline and isn't pending deletion. */
    private fun inPipeline(d: DealRecord): Boolean =
        ((d.pipelineId ?: defaultPipelineId) == currentPipelineId) && d.id !in pendingDeletes

    /** Per-pipeline deal counts, excluding pending deletes. */
    val countsByPipeline: Map<String, Int>
        get() = deals
            .filter { it.id !in pendingDeletes }
            .mapNotNull { it.pipelineId ?: defaultPipelineId }
            .let { StringKeyGrouping(it).eachCount() }

    val buckets: List<Pair<DealStage, Int>>
        get() {
            val counts = StageGrouping(deals.filter(::inPipeline)).eachCount()
            // Every pipeline stage is listed, with 0 when empty. Deals whose stage isn't in the
            // pipeline aren't counted here.
            return stages.map { s -> s to (counts[s.value] ?: 0) }
        }

    fun stage(value: String, pipelineId: String?): DealStage? =
        stages(pipelineId).firstOrNull { it.value == value }
            // Fall back to the current pipeline's stages.
            ?: stages.firstOrNull { it.value == value }

    val filtered: List<DealRecord> get() {
        val q = search.trim().lowercase()
        return deals.mapNotNull { d ->
            if (!inPipeline(d)) return@mapNotNull null
            val described = d.description?.lowercase() ?: ""
            // The trimmed query matches name or description, ignoring case. An empty query matches
            // everything.
            if (q.isNotEmpty() && !d.name.lowercase().contains(q) && !described.contains(q)) return@mapNotNull null
            if (stageFilter.isNotEmpty() && d.stage !in stageFilter) return@mapNotNull null
            if (priorityFilter.isNotEmpty() && d.priority !in priorityFilter) return@mapNotNull null
            val activity = activityFilter
            if (activity != null && !DealActivity.matches(d.lastActivityAt, activity)) return@mapNotNull null
            d
        }
    }

    /** Filtered + sorted per the active sort. Stage sort order follows the current pipeline. */
    val sorted: List<DealRecord> get() {
        // Maps stage value to its position. Stages not in the current pipeline sort last.
        val order = stages.withIndex().associate { it.value.value to it.index }
        return when (sort) {
            Sort.Created -> filtered.sortedWith(CreatedAtDescendingComparator())
            Sort.Name -> filtered.sortedWith(NameComparator())
            Sort.Stage -> filtered.sortedWith(StageOrderComparator(order))
            Sort.Amount -> filtered.sortedWith(AmountDescendingComparator())
            Sort.Priority -> filtered.sortedWith(PriorityOrderComparator())
            // Compared as strings. Deals with no activity sort last.
            Sort.LastActivity -> filtered.sortedWith(LastActivityDescendingComparator())
            // Deals without a close date sort after any year-month-day date.
            Sort.CloseDate -> filtered.sortedWith(ExpectedCloseDateComparator())
        }
    }

    /** Filtered deals bucketed by stage value (for Kanban columns), each bucket in sort order. */
    val dealsByStage: Map<String, List<DealRecord>> get() {
        val map = linkedMapOf<String, MutableList<DealRecord>>()
        // Seeding keeps pipeline stage order and empty columns. Deals in unknown stages get extra
        // columns, appended after these.
        stages.forEach { map[it.value] = mutableListOf() }
        filtered.forEach { map.getOrPut(it.stage) { mutableListOf() }.add(it) }
        // Columns are ordered by sortOrder, not by the active sort.
        return map.mapValues { (_, list) -> list.sortedWith(DealSortOrderComparator()) }
    }

    /** Sum of `aggregate(metric)` across a deal set. */
    fun total(list: List<DealRecord>): Double = list.sumOf { it.value.aggregate(metric) }

    /** Workspace currency: first deal's currency, default USD. */
    val workspaceCurrency: String get() = deals.firstOrNull()?.currency ?: "USD"

    /**
     * Search text doesn't count as a filter here.
     */
    val hasFilters: Boolean get() = stageFilter.isNotEmpty() || priorityFilter.isNotEmpty() || activityFilter != null

    fun toggleStage(v: String) {
        Haptic.selection()
        stageFilter = if (v in stageFilter) stageFilter - v else stageFilter + v
    }

    // MARK: - Mutations

    /** Move a deal within/between kanban stages at [index] (insertion index in target). */
    fun move(dealId: String, stage: String, index: Int?) {
        val deal = deals.firstOrNull { it.id == dealId } ?: return
        // The target column is taken without the moved deal, so a reorder inside one column
        // doesn't count it twice.
        val inStage = dealsByStage[stage].orEmpty().filter { it.id != dealId }
        // A null index appends. Out-of-range indexes are clamped, so with 3 other deals in the
        // column, index 7 becomes 3.
        val insertAt = (index ?: inStage.size).coerceIn(0, inStage.size)
        val reordered = inStage.toMutableList().also { it.add(insertAt, deal.copy(stage = stage)) }
        // No-op short-circuit: same stage and same order means nothing changed.
        if (deal.stage == stage && reordered.map { it.id } == dealsByStage[stage].orEmpty().map { it.id }) return
        val previous = deals
        // Every deal in the target column is renumbered 0..n-1 and given the target stage.
        val newOrder = reordered.withIndex().associate { it.value.id to it.index }
        deals = deals.map { d -> newOrder[d.id]?.let { d.copy(stage = stage, sortOrder = it.toDouble()) } ?: d }
        // Only entries whose stage or sortOrder differs from the pre-move snapshot are sent.
        // Moving the last of 3 deals to the front sends all three.
        val changes = reordered.mapIndexed { i, d -> Triple(d.id, stage, i) }
            .filterNot { (id, _, i) -> previous.firstOrNull { it.id == id }?.let { it.sortOrder == i.toDouble() && it.stage == stage } ?: false }
        Haptic.success()
        AppSession.scope.launch {
            runCatching {
                // Moves are sent one at a time. The first failure skips the rest, restores the
                // pre-move list and reloads, so any moves already saved come back from the server.
                changes.forEach { (id, st, i) -> DealsService.move(listOf(Triple(id, st, i))) }
            }.onFailure {
                deals = previous; load()
            }
        }
    }

    /** Generic optimistic update. Reverts on failure. */
    fun update(dealId: String, fields: Map<String, Any?>, label: String? = null, apply: (DealRecord) -> DealRecord) {
        // The pre-edit record is captured here for undo and revert. An unknown id does nothing.
        val previous = deals.firstOrNull { it.id == dealId } ?: return
        deals = deals.map { if (it.id == dealId) apply(it) else it }
        Haptic.success()
        AppSession.scope.launch {
            runCatching {
                DealsService.update(dealId, fields)
                if (label != null) Toasts.show(Toast(label, null, "Undo", {
                    // Undo restores the whole previous record locally and sends the previous values
                    // of the fields that changed. It passes no label, so undoing shows no second toast.
                    update(dealId, fields.keys.associateWith { column(previous, it) }) { previous }
                }))
            }.onFailure {
                // Only this deal is reverted, so changes to other deals made in the meantime are
                // kept.
                deals = deals.map { d -> if (d.id == dealId) previous else d }
                Toasts.show(Toast("Couldn't save", null, "Retry", { update(dealId, fields, label, apply) }, true))
            }
        }
    }

    /** [deal]'s value of the `deals` column [key], as [DealRecord.of] reads it. */
    private fun column(deal: DealRecord, key: String): Any? = when (key) {
        "name" -> deal.name; "description" -> deal.description; "stage" -> deal.stage; "amount" -> deal.amount
        "currency" -> deal.currency; "priority" -> deal.priority; "start_date" -> deal.startDate
        "expected_close_date" -> deal.expectedCloseDate; "closed_at" -> deal.closedAt; "contract_length" -> deal.contractLength
        "contract_length_unit" -> deal.contractLengthUnit; "auto_renewal" -> deal.autoRenewal; "billing_cycle" -> deal.billingCycle
        "user_count" -> deal.userCount; "discount_type" -> deal.discountType; "discount_value" -> deal.discountValue
        "referred_by" -> deal.referredBy; "sort_order" -> deal.sortOrder; "notes" -> deal.notes; "next_step" -> deal.nextStep
        else -> null
    }

    /** Stage change as the optimistic path. */
    fun setStage(dealId: String, stage: String) {
        update(dealId, mapOf("stage" to stage)) { it.copy(stage = stage) }
    }

    fun delete(dealId: String) {
        Haptic.warning()
        // The id stays in pendingDeletes, which hides it from every selector and count, until undo
        // removes it.
        pendingDeletes = pendingDeletes + dealId
        Toasts.show(Toast("Deal deleted", null, "Undo", {
            Haptic.light(); pendingDeletes = pendingDeletes - dealId
        }, duration = 5000))
        AppSession.scope.launch { deleteDeal(dealId) }
    }

    /** Patch the store after a form save. Existing deals are replaced in place; new ones are prepended. */
    fun saved(deal: DealRecord) {
        val merged = if (deals.any { it.id == deal.id }) {
            deals.map { if (it.id == deal.id) deal else it }
        } else {
            // A new deal goes first until the reload below replaces the list.
            listOf(deal) + deals
        }
        deals = merged
        AppSession.scope.launch { loadSavedDeals() } // fire-and-forget reload
    }

    /**
     * Swap in the detail view's latest in-memory copy, but keep the list's stored amount for deals
     * whose value comes from their line items, and the list's own activity timestamp.
     */
    fun replace(deal: DealRecord) {
        deals = deals.map { d ->
            if (d.id != deal.id) d else deal.copy(
                amount = if (d.valueFromProducts) d.amount else deal.amount,
                valueFromProducts = d.valueFromProducts,
                lastActivityAt = d.lastActivityAt,
            )
        }
    }

    /// Drops all loaded state.
    fun clear() {
        // Filters, view, metric, pendingDeletes and saved preferences are left as they are.
        data = null
        deals = emptyList()
        failure = null
        stagesByPipeline = emptyMap()
        currentPipelineId = null
    }

    /**
     * Lower rank is higher priority. Unlisted priorities sort last.
     */
    internal val priorityOrder = mapOf("high" to 0, "medium" to 1, "low" to 2)
}
