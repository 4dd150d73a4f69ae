package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// POST /api/slack/disconnect; on success sets the status to { connected: false }
// and shows a success toast, on any non-2xx status code shows an error toast. Always clears
// the busy flag.
internal suspend fun disconnectSlack(disconnecting: MutableState<Boolean>, status: MutableState<SJ?>) {
    setSlackDisconnecting(disconnecting, true)
    // The response body is ignored, and any 2xx code counts as success.
    val (httpCode, _) = SettingsHTTP.probe("POST", "/api/slack/disconnect")
    if (httpCode !in 200..299) {
        SettingsToaster.error("Failed to disconnect Slack")
    } else {
        // The status is set locally rather than refetched.
        setSlackStatus(status, SJ.of(mapOf("connected" to false)))
        SettingsToaster.success("Slack disconnected")
    }
    setSlackDisconnecting(disconnecting, false)
}
