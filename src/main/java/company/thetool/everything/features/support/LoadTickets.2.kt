package company.thetool.everything.features.support

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

    internal suspend fun loadTickets() = coroutineScope {
        // The four lookups run alongside the ticket fetch; a failed lookup becomes null and keeps
        // the store's previous value.
        val stagesD = async { runCatching { SupportService.stages() }.getOrNull() }
        val catsD = async { runCatching { SupportService.categories() }.getOrNull() }
        val slaD = async { runCatching { SupportService.slaStatuses() }.getOrNull() }
        val membersD = async { runCatching { SupportService.members() }.getOrNull() }
        try {
            val (items, total) =
                SupportService.tickets(pageSize = TicketsStore.pageSize)
            TicketsStore.setTickets(items)
            TicketsStore.setTotal(total)
            TicketsStore.setFailure(null)
        } catch (e: Exception) {
            // A failed ticket fetch still lets the lookups below be applied.
            TicketsStore.setFailure(e.message ?: "Something went wrong")
        }
        stagesD.await()?.let { TicketsStore.setStages(it) }
        catsD.await()?.let { TicketsStore.setCategories(it) }
        slaD.await()?.let { TicketsStore.setSlaStatuses(it) }
        membersD.await()?.let { TicketsStore.setMembers(it) }
    }
