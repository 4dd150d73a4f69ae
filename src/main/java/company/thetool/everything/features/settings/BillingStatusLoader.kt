/*
 * Fetches the billing status into the given state and shows a toast on any failure. It marks
 * loading finished whether or not the fetch worked.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

suspend fun loadBillingStatus(status: MutableState<BillingStatus?>, statusLoaded: MutableState<Boolean>) {
    try { status.value = BillingStatus(SettingsHTTP.get("/api/billing/status")) }
    catch (e: Exception) { SettingsToaster.error("Failed to load billing") }
    statusLoaded.value = true
}
