/*
 * Posts a Mercury disconnect with no body, then reloads the status and shows a toast;
 * disconnecting is true while this runs.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun mercuryDisconnect(status: MutableState<JsonNode?>, disconnecting: MutableState<Boolean>) = run {
    disconnecting.value = true
    try {
        SettingsHTTP.post("/api/finance/mercury/disconnect", null)
        // The status is reloaded only after the post succeeds.
        loadMercury(status)
        SettingsToaster.success("Mercury disconnected")
    } catch (e: Exception) {
        SettingsToaster.error(e, "Could not disconnect Mercury")
    }
    disconnecting.value = false
}
