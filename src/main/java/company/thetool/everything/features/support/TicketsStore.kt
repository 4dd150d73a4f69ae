/*
 * Holds the support ticket list and its lookup tables as Compose state, loads them, and applies
 * edits to the list before the server sees them. loadTickets starts the stage, category, SLA and
 * member requests alongside the ticket request; a failed lookup keeps the previous table, and a
 * failed ticket request only sets failure. filtered rebuilds the visible list from tickets and the
 * search, facet and sort fields on every read. The setters and patch change one ticket in place,
 * then send the change on scope. delete hides tickets at once, lists them in pendingDeletes and
 * offers undo through a toast, then launches deleteTicketsAfterDelay.
 */
package company.thetool.everything.features.support

import kotlin.jvm.internal.Ref
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A loaded page of the workspace's tickets, capped at [pageSize]; more are only fetched
 * on request. Filtering and sorting run locally over this page.
 */
object TicketsStore {
    /**
     * Null means no page has loaded yet, which differs from empty: canShowMore returns false, and
     * patch and replace do nothing.
     */
    var tickets by mutableStateOf<List<TicketRecord>?>(null); private set
    /** The workspace's real ticket total (the loaded subset may be smaller). */
    var total by mutableStateOf<Int?>(null); private set
    /**
     * Cleared by the next successful ticket fetch; a fixed text is used when the exception has no
     * message.
     */
    var failure by mutableStateOf<String?>(null); private set
    var stages by mutableStateOf<List<TicketStage>>(emptyList()); private set
    var categories by mutableStateOf<List<TicketCategory>>(emptyList()); private set
    var slaStatuses by mutableStateOf<List<TicketSlaStatus>>(emptyList()); private set
    var members by mutableStateOf<List<SupportMember>>(emptyList()); private set

    /**
     * showMore grows this 100, 300, 500, 700, 900, then 1000, since 900 + 200 is capped by minOf.
     */
    private var pageSize = 100            // how many tickets a load asks for
    /** Tickets deleted and still in their undo window: a load meanwhile leaves them out. */
    internal var pendingDeletes = emptySet<String>()
    /**
     * Change this through chooseView so the choice is also saved under the "tickets" key.
     */
    var view by mutableStateOf(savedViewMode("tickets"))
    var search by mutableStateOf(""); var stageFilter by mutableStateOf(setOf<String>())
    var priorityFilter by mutableStateOf(setOf<String>())
    var categoryFilter by mutableStateOf(setOf<String>())
    var ownerFilter by mutableStateOf(setOf<String>())
    var sortField by mutableStateOf(SortField.CreatedAt); var ascending by mutableStateOf(false)

    fun chooseView(mode: SupportViewMode) { view = mode; saveViewMode("tickets", mode) }

    /**
     * Only the four facet sets count; a search text or a sort choice does not make this true.
     */
    val hasFilters: Boolean
        get() = stageFilter.isNotEmpty() || priorityFilter.isNotEmpty() ||
            categoryFilter.isNotEmpty() || ownerFilter.isNotEmpty()

    /**
     * Returns only after the ticket request and all four lookup requests have finished, because
     * coroutineScope waits for its children.
     */
    suspend fun load() {
        coroutineScope { loadTickets() }
    }

    internal suspend fun loadTickets() = coroutineScope {
        // runCatching turns a failed lookup into null, so one bad table neither fails the load nor
        // cancels the others.
        val stagesD = async { runCatching { SupportService.stages() }.getOrNull() }
        val catsD = async { runCatching { SupportService.categories() }.getOrNull() }
        val slaD = async { runCatching { SupportService.slaStatuses() }.getOrNull() }
        val membersD = async { runCatching { SupportService.members() }.getOrNull() }
        try {
            val (items, total) =
                SupportService.tickets(limit = pageSize)
            // Tickets still in their undo window would otherwise reappear after a reload.
            tickets = items.filterNot { it.id in pendingDeletes }
            this@TicketsStore.total = total
            failure = null
        } catch (e: Exception) {
            failure = e.message ?: "Something went wrong"
        }
        // Awaited after the ticket try/catch, so lookups still apply when the ticket fetch failed;
        // null keeps the earlier list.
        stagesD.await()?.let { stages = it }
        catsD.await()?.let { categories = it }
        slaD.await()?.let { slaStatuses = it }
        membersD.await()?.let { members = it }
    }

    /** Load 200 more tickets (a fresh first page at the bigger size). */
    suspend fun showMore() {
        pageSize = minOf(pageSize + 200, 1000)
        load()
    }

    /** More tickets exist on the server and the page cap allows fetching them. */
    val canShowMore: Boolean
        get() {
            // With total 250, 100 loaded and pageSize 100 this is true; once pageSize reaches 1000
            // it is false whatever the total.
            val t = total ?: return false
            return (tickets?.size ?: return false) < t && pageSize < 1000
        }

    /**
     * SupervisorJob keeps one failing background patch or delete from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun stage(value: String): TicketStage? = stages.firstOrNull { it.value == value }
    /**
     * An unknown stage value counts as not terminal.
     */
    fun isTerminal(value: String): Boolean = stage(value)?.isTerminal ?: false
    fun category(id: String?): TicketCategory? = id?.let { cid -> categories.firstOrNull { it.id == cid } }
    fun member(id: String?): SupportMember? = id?.let { mid -> members.firstOrNull { it.userId == mid } }
    fun sla(t: TicketRecord): TicketSlaView? = ticketSla(t, isTerminal(t.stage), slaStatuses)

    /**
     * Both take the first match in the order the stages were loaded.
     */
    val closedStage: TicketStage? get() = stages.firstOrNull { it.isTerminal }
    val openStage: TicketStage? get() = stages.firstOrNull { !it.isTerminal }

    /** Search + facet filters + sort over the loaded tickets. */
    val filtered: List<TicketRecord>
        get() {
            var list = tickets ?: emptyList()
            // Fields are joined with spaces before matching, so a query can match across the end
            // of one field and the start of the next.
            val query = search.trim().lowercase()
            if (query.isNotEmpty()) {
                list = list.filter { tk ->
                    listOfNotNull(tk.subject, tk.requester?.name, tk.requester?.email, tk.company?.name)
                        .joinToString(" ").lowercase().contains(query)
                }
            }
            // Different facets combine with AND; values within one facet combine with OR.
            if (stageFilter.isNotEmpty()) list = list.filter { it.stage in stageFilter }
            if (priorityFilter.isNotEmpty()) list = list.filter { it.priority in priorityFilter }
            if (categoryFilter.isNotEmpty()) list = list.filter { it.categoryId in categoryFilter }
            if (ownerFilter.isNotEmpty()) list = list.filter { it.assigneeUserId in ownerFilter }
            // Tickets with no number or an unknown stage get Int.MAX_VALUE, so they sort last
            // ascending but first under the default descending order, because reversed flips that
            // placement too.
            val order = stages.withIndex().associate { it.value.value to it.index }
            val cmp: Comparator<TicketRecord> = when (sortField) {
                SortField.Ticket -> compareBy { it.ticketNumber ?: Int.MAX_VALUE }
                SortField.Stage -> compareBy { order[it.stage] ?: Int.MAX_VALUE }
                SortField.Priority -> TicketsStorePriorityComparator()
                SortField.Sla -> TicketsStoreSlaComparator()
                SortField.CreatedAt -> TicketsStoreCreatedComparator()
            }
            return list.sortedWith(if (ascending) cmp else cmp.reversed())
        }

    /**
     * Does nothing, and sends nothing, when the list is unloaded or the id is not in it.
     */
    fun patch(id: String, fields: Map<String, Any?>, apply: (TicketRecord) -> TicketRecord) {
        val list = tickets ?: return
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return
        tickets = list.toMutableList().also { it[idx] = apply(it[idx]) }
        Haptic.success()
        scope.launch { ticketsStorePatch(id, fields) }
    }

    /**
     * Swaps in a ticket by id with no server call; an unknown id leaves the list as it is.
     */
    fun replace(ticket: TicketRecord) {
        tickets = tickets?.let { list ->
            val i = list.indexOfFirst { it.id == ticket.id }
            if (i < 0) list else list.toMutableList().also { it[i] = ticket }
        }
    }

    /**
     * Each setter pairs the field map sent to ticketsStorePatch with the matching local copy
     * change.
     */
    fun setStage(id: String, value: String) = patch(id, mapOf("stage" to value)) { it.copy(stage = value) }
    fun setPriority(id: String, value: String) = patch(id, mapOf("priority" to value)) { it.copy(priority = value) }
    fun setCategory(id: String, value: String?) = patch(id, mapOf("category_id" to value)) { it.copy(categoryId = value) }
    fun setOwner(id: String, value: String?) = patch(id, mapOf("assignee_user_id" to value)) { it.copy(assigneeUserId = value) }

    fun delete(ids: List<String>) {
        // A ticket opened without the list loaded (or not in its page) is still deleted.
        val list = tickets.orEmpty()
        // Captures the original indices, in ascending order, before removal.
        val removed = list.withIndex().filter { it.value.id in ids }
        tickets = tickets?.filterNot { it.id in ids }
        pendingDeletes += ids
        Haptic.medium()
        // Shared with deleteTicketsAfterDelay; undo sets it to true.
        val undone = Ref.BooleanRef()
        // Undo reinserts in ascending index order, clamped to the size: from [A,B,C,D], deleting B
        // and D leaves [A,C]; B goes back at 1, giving [A,B,C], then D at min(3,3)=3.
        SupportToasts.show(
            message = if (ids.size == 1) "Ticket deleted" else "${ids.size} tickets deleted",
            undo = {
                undone.element = true
                pendingDeletes -= ids
                // Restore exactly where each ticket was sitting
                tickets = tickets?.toMutableList()?.also { restored ->
                    removed.forEach { (i, tk) -> restored.add(minOf(i, restored.size), tk) }
                }
            }
        )
        scope.launch { deleteTicketsAfterDelay(undone, ids) }
    }

    /**
     * Prepends the ticket; an unloaded list becomes a one-item list, and total is left unchanged.
     */
    fun created(ticket: TicketRecord) { tickets = listOf(ticket) + (tickets ?: emptyList()) }

    /**
     * label is the display text; CreatedAt is the initial sort.
     */
    enum class SortField(val label: String) {
        CreatedAt("Created"), Ticket("Ticket"), Stage("Stage"), Priority("Priority"), Sla("SLA")
    }
}
