package company.thetool.everything.features.deals

import company.thetool.everything.ui.kit.Toasts

/**
 * The server write of [DealsStore.move]. On failure [rollback] — the deals list
 * captured before the move — is restored and an error toast is shown.
 */
internal suspend fun moveDeals(
    writes: List<Triple<String, String, Int>>,
    rollback: List<DealRecord>,
) {
    try {
        DealsService.move(writes)
    } catch (e: Exception) {
        // Replaces the whole list, so changes made to deals after the capture are dropped too.
        DealsStore.deals = rollback
        Toasts.error("Failed to move deal")
    }
}
