/*
 * Posts the Green Invoice disconnect, then sets status locally to a connected=false node instead
 * of refetching it. The disconnecting flag is raised for the call and cleared after success or
 * failure.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun disconnectGreenInvoice(
    disconnecting: MutableState<Boolean>,
    status: MutableState<JsonNode?>,
) {
    disconnecting.value = true
    try {
        SettingsHTTP.post("/api/green-invoice/disconnect", null)
        status.value = JsonNode.of(mapOf("connected" to false))
        SettingsToaster.success("Green Invoice disconnected")
    } catch (_: Exception) {
        SettingsToaster.error("Failed to disconnect")
    }
    disconnecting.value = false
}
