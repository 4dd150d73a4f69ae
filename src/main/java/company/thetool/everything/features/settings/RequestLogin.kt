package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/**
 * Send a login request to one device, carrying the currently selected assistant.
 */
suspend fun requestLogin(r: JsonNode, agent: MutableState<String>) {
    // Reads agent.value when this runs, so the request carries the current choice.
    MSDevices.request(r, "login", agent.value)
}
