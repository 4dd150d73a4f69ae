/*
 * Sends the entered PostHog key, project id and host to the backend. On success it closes the
 * dialog, clears the key and project id fields, and reloads status and group types through load.
 * The connecting flag stays true for the whole request, and any exception becomes an error toast.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun connectPostHog(
    pid: String,
    connecting: MutableState<Boolean>,
    apiKey: MutableState<String>,
    region: MutableState<String>,
    selfHost: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
    projectId: MutableState<String>,
    status: MutableState<JsonNode?>,
    groupTypes: MutableState<List<JsonNode>>,
) {
    connecting.value = true
    try {
        val sj = SettingsHTTP.post(
            "/api/posthog/connect",
            body = mapOf(
                "apiKey" to apiKey.value.trim(),
                "projectId" to pid,
                // A self-hosted instance sends its own host, the clouds send their region key
                "host" to (if (region.value == "self_hosted") selfHost.value.trim() else region.value),
            ),
        )
        dialogOpen.value = false
        apiKey.value = ""
        projectId.value = ""
        load(status, groupTypes)
        // Uses a generic name when the reply has no projectName.
        SettingsToaster.success("Reading ${sj["projectName"].getText() ?: "your PostHog project"}")
    } catch (e: Exception) {
        SettingsToaster.error(e, "Could not connect PostHog")
    }
    connecting.value = false
}
