/*
 * Asks the server to disconnect Stripe, with the disconnecting flag raised around the call.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun disconnectStripe(
    empty: JsonNode,
    disconnecting: MutableState<Boolean>,
    status: MutableState<JsonNode>
) {
    disconnecting.value = true
    try {
        SettingsHTTP.post("/api/stripe/disconnect", null)
        // Status resets to the empty node only after the post succeeds.
        status.value = empty
        SettingsToaster.success("Stripe disconnected")
    } catch (e: Exception) {
        SettingsToaster.error("Failed to disconnect Stripe")
    }
    disconnecting.value = false
}
