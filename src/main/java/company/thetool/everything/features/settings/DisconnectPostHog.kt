/*
 * Asks the backend to drop the PostHog connection, then reloads status and group types so the
 * screen matches. The disconnecting flag surrounds the call, and a failure shows an error toast.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun disconnectPostHog(
    disconnecting: MutableState<Boolean>,
    status: MutableState<JsonNode?>,
    groupTypes: MutableState<List<JsonNode>>,
) {
    disconnecting.value = true
    try {
        SettingsHTTP.post("/api/posthog/disconnect", null)
        load(status, groupTypes)
        SettingsToaster.success("PostHog disconnected")
    } catch (e: Exception) {
        SettingsToaster.error("Could not disconnect PostHog")
    }
    disconnecting.value = false
}
