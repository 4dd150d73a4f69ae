/*
 * Sends the cancel request and branches on the returned code. On any 2xx code it toasts success
 * and reloads billing status and invoices through loadBillingSettings. Otherwise it toasts the
 * server's "error" text or a fallback message.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Cancels the subscription (at period end); toasts the outcome and reloads billing. */
internal class CancelSubscriptionAction(
    private val busy: MutableState<Boolean>,
    private val status: MutableState<BillingStatus?>,
    private val statusLoaded: MutableState<Boolean>,
    private val invoices: MutableState<List<SJ>>,
    private val invoicesLoaded: MutableState<Boolean>,
    private val reloads: MutableIntState,
) {

    suspend fun run() {
        busy.value = true
        val (code, j) = SettingsHTTP.probe("POST", "/api/billing/cancel")
        // The range is half-open, so 204 counts as success and 300 does not.
        if (code in 200..<300) {
            SettingsToaster.success("Subscription will end at period end")
            loadBillingSettings(status, statusLoaded, invoices, invoicesLoaded, reloads)
        } else {
            SettingsToaster.error(j["error"].text ?: "Failed to cancel")
        }
        // Cleared after the reload finishes, so busy stays true until the refreshed state is in
        // place.
        busy.value = false
    }
}
