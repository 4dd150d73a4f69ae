package company.thetool.everything.features.deals

import company.thetool.everything.ui.kit.Toasts

/**
 * The server write of [DealsStore.update]. On failure [previous] — the deal's
 * record captured before the update — is restored and an error toast naming
 * [toastLabel], the first field, or "deal" is shown.
 */
internal suspend fun updateDeal(
    dealId: String,
    fields: Map<String, Any>,
    toastLabel: String?,
    previous: DealRecord,
) {
    try {
        DealsService.update(dealId, fields)
    } catch (e: Exception) {
        DealsStore.deals = DealsStore.deals.map { if (it.id == dealId) previous else it }
        // E.g. a null toastLabel and first key "close_date" give "close date"; empty fields give
        // "deal".
        val label = toastLabel ?: fields.keys.firstOrNull()?.replace('_', ' ') ?: "deal"
        Toasts.error("Failed to update $label")
    }
}
