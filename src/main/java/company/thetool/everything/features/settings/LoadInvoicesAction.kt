package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** GET /api/billing/invoices and record the invoice list plus its loaded flag. */
internal class LoadInvoicesAction(
    private val invoices: MutableState<List<SJ>>,
    private val invoicesLoaded: MutableState<Boolean>,
) {

    suspend fun run() {
        SettingsHTTP.tryGet("/api/billing/invoices")?.let { j ->
            invoices.value = j["invoices"].array
        }
        // The flag is set even when the request fails, so the skeleton clears and the previous
        // list stays.
        invoicesLoaded.value = true
    }
}
