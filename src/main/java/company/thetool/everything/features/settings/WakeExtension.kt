package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/**
 * Post to the extension health endpoint and show the message it returns.
 */
suspend fun wakeExtension(
    waking: MutableState<Boolean>,
    wakeResult: MutableState<String?>,
    health: MutableState<JsonNode?>,
) {
    waking.value = true
    // Drop the old message so nothing stale shows while the post runs.
    wakeResult.value = null
    try {
        val j = SettingsHTTP.post("/api/chrome-extension/health", null)
        health.value = j
        wakeResult.value = j.get("message").text
    } catch (_: Exception) {
        wakeResult.value = "Could not reach the wake endpoint."
    }
    // Runs after success and after any caught exception, so the busy flag clears.
    waking.value = false
}
