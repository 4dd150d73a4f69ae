/*
 * Holds Compose-observable state for one support ticket's detail screen, seeded from TicketsStore
 * so the screen can render before the network replies. load refreshes the ticket and its lookup
 * lists in parallel, and the derived getters resolve stage, category, owner and SLA by matching
 * ids against those lists. The conversation and activity loaders fetch lazily and keep their
 * result, while patch applies an edit to this model and TicketsStore at once, then confirms it
 * with the server or rolls both back.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class TicketDetailModel(
    val id: String,
    private val scope: CoroutineScope,
) : kotlin.Any() {
    /**
     * Starts from the cached ticket with a matching id, or null when the store has none.
     */
    var ticket: TicketRecord? by mutableStateOf(
        TicketsStore.tickets.orEmpty().firstOrNull { it.id == id },
    )
        private set
    var failure: String? by mutableStateOf(null)
        private set
    /**
     * Lookup lists start from the store's cached copies and are replaced only by a non-null fetch
     * result in load.
     */
    var stages: List<TicketStage> by mutableStateOf(TicketsStore.stages)
        private set
    var categories: List<TicketCategory> by mutableStateOf(TicketsStore.categories)
        private set
    var slaStatuses: List<TicketSlaStatus> by mutableStateOf(TicketsStore.slaStatuses)
        private set
    var members: List<SupportMember> by mutableStateOf(TicketsStore.members)
        private set
    /**
     * Null means not yet loaded; the loaders use this to skip repeat fetches.
     */
    var conversations: List<SupportConversation>? by mutableStateOf<List<SupportConversation>?>(null)
        private set
    var accountConversations: List<SupportConversation>? by mutableStateOf<List<SupportConversation>?>(null)
        private set
    var activity: List<ActivityLog>? by mutableStateOf<List<ActivityLog>?>(null)
        private set

    suspend fun load() {
        coroutineScope {
            // The four lookup fetches start before the ticket request so they run alongside it;
            // coroutineScope makes load return only after all of them finish.
            val stages = async { loadStages() }
            val cats = async { loadCategories() }
            val sla = async { loadSlaStatuses() }
            val members = async { loadMembers() }
            try {
                this@TicketDetailModel.ticket = SupportService.ticket(id)
                failure = null
            } catch (e: kotlin.Exception) {
                // An error is surfaced only when there is no ticket to show, cached or loaded
                // earlier; otherwise the existing ticket stays and failure is left unchanged.
                if (ticket == null) failure = e.message ?: "Something went wrong"
            }
            // A null result keeps the existing list, for example the cached one.
            stages.await()?.let { this@TicketDetailModel.stages = it }
            cats.await()?.let { this@TicketDetailModel.categories = it }
            sla.await()?.let { this@TicketDetailModel.slaStatuses = it }
            members.await()?.let { this@TicketDetailModel.members = it }
        }
    }

    val displayName: kotlin.String
        get() = ticket?.let { it.requester?.name ?: it.company?.name ?: it.requesterName ?: it.subject } ?: ""

    val stage: TicketStage?
        get() {
            val t = ticket ?: return null
            // Matches on the stage value; an unknown stage gives null, so isTerminal reads false.
            return stages.firstOrNull { it.value == t.stage }
        }

    val isTerminal: kotlin.Boolean
        get() = stage?.isTerminal ?: false

    val category: TicketCategory?
        get() {
            val t = ticket ?: return null
            val cid = t.categoryId ?: return null
            return categories.firstOrNull { it.id == cid }
        }

    val owner: SupportMember?
        get() {
            val t = ticket ?: return null
            val assigneeId = t.assigneeUserId ?: return null
            return members.firstOrNull { it.userId == assigneeId }
        }

    val sla: TicketSlaView?
        get() {
            val t = ticket ?: return null
            return ticketSla(t, isTerminal, slaStatuses)
        }

    /**
     * Both scopes yield (contactId, companyId) with one side set: a ticket with requester id "c1"
     * and company id "k9" gives ("c1", null) here but (null, "k9") from accountScope.
     */
    private val conversationScope: Pair<kotlin.String?, kotlin.String?>?
        get() {
            val t = ticket ?: return null
            t.requester?.id?.let { return Pair(it, null) }
            t.requesterContactId?.let { return Pair(it, null) }
            t.company?.id?.let { return Pair(null, it) }
            t.companyId?.let { return Pair(null, it) }
            return null
        }

    val hasConversation: kotlin.Boolean
        get() = conversationScope != null

    private val accountScope: Pair<kotlin.String?, kotlin.String?>?
        get() {
            val t = ticket ?: return null
            t.company?.id?.let { return Pair(null, it) }
            t.companyId?.let { return Pair(null, it) }
            t.requester?.id?.let { return Pair(it, null) }
            t.requesterContactId?.let { return Pair(it, null) }
            return null
        }

    val tabs: kotlin.collections.List<kotlin.Pair<kotlin.String, kotlin.String>>
        get() {
            val list = ArrayList<kotlin.Pair<kotlin.String, kotlin.String>>()
            list.add(Pair("overview", "Overview"))
            // The Other Conversations tab appears only when the ticket names a contact or company.
            if (accountScope != null) list.add(Pair("messages", "Other Conversations"))
            list.add(Pair("comments", "Comments"))
            list.add(Pair("properties", "Properties"))
            list.add(Pair("activity", "Activity"))
            return list
        }

    suspend fun loadConversations() {
        // A non-null list marks this as loaded. A failed fetch leaves it null, so it is retried on
        // the next call.
        if (conversations != null) return
        // With no contact or company, conversations stays null, so a later call checks again.
        val (contactId, companyId) = conversationScope ?: return
        val t = ticket ?: return
        val fetched = try {
            SupportService.conversations(contactId, companyId)
        } catch (e: Throwable) {
            return
        }
        // Only chat, slack and email channels are kept.
        val chat = fetched.filter { it.channel in setOf("chat", "slack", "email") }
        val linked = listOfNotNull(t.conversationId, t.emailThreadId)
        // Conversations linked to this ticket come first
        val (primary, secondary) = chat.partition {
            // A conversation counts as linked when its conversationRef or id equals the ticket's
            // conversationId or emailThreadId; partition keeps the fetched order within each
            // group.
            linked.contains(it.conversationRef) || linked.contains(it.id)
        }
        conversations = primary + secondary
    }

    suspend fun loadAccountConversations() {
        if (accountConversations != null) return
        val (contactId, companyId) = accountScope ?: return
        accountConversations = try {
            SupportService.conversations(contactId, companyId)
        } catch (e: Throwable) {
            // Returning here leaves accountConversations null, so the next call retries.
            return
        }
    }

    suspend fun loadActivity() {
        if (activity != null) return
        val t = ticket ?: return
        activity = SupportService.activity(t)
    }

    /**
     * fields is the payload sent to the server, and apply must make the same change locally so the
     * optimistic state matches.
     */
    fun patch(
        fields: kotlin.collections.Map<kotlin.String, kotlin.Any?>,
        apply: (TicketRecord) -> TicketRecord,
    ) {
        val current = ticket ?: return
        val next = apply(current)
        ticket = next
        TicketsStore.replace(next)
        // The success haptic fires on the local change, before the server answers.
        Haptic.success()
        scope.launch {
            try {
                // A null response keeps the optimistic record; a non-null one replaces it with the
                // server's version.
                SupportService.patchTicket(id, fields)?.let {
                    ticket = it
                    TicketsStore.replace(it)
                }
            } catch (e: kotlin.Exception) {
                // Rollback restores the record captured when patch was called, in both this model
                // and the store.
                ticket = current
                TicketsStore.replace(current)
                SupportToasts.show("Failed to update")
            }
        }
    }
}
