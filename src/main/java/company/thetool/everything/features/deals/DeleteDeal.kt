package company.thetool.everything.features.deals

import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.delay

/**
 * The delete steps of [DealsStore.delete]: waits 5 seconds, then deletes the deal
 * on the server if it is still pending deletion and drops it from the local list.
 */
internal suspend fun deleteDeal(dealId: String) {
    delay(5000)
    // Checked again after the wait, so a deal taken out of pendingDeletes in the meantime is not
    // deleted.
    if (dealId !in DealsStore.pendingDeletes) return // no longer pending
    try {
        DealsService.delete(dealId)
        DealsStore.deals = DealsStore.deals.filter { it.id != dealId }
        DealsStore.pendingDeletes = DealsStore.pendingDeletes - dealId
    } catch (e: Exception) {
        // On failure the deal leaves pendingDeletes but stays in deals.
        DealsStore.pendingDeletes = DealsStore.pendingDeletes - dealId
        Toasts.error("Failed to delete deal")
    }
}
