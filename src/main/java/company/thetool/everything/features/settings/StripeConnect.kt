/*
 * Posts the trimmed API key to connect Stripe, then on success closes the dialog, clears the key
 * and reloads state through loadStripe.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun connectStripe(
    connecting: MutableState<Boolean>,
    apiKey: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
    empty: JsonNode,
    status: MutableState<JsonNode>,
    webhook: MutableState<String>
) {
    connecting.value = true
    try {
        SettingsHTTP.post("/api/stripe/connect", mapOf("apiKey" to apiKey.value.trim()))
        SettingsToaster.success("Stripe connected")
        dialogOpen.value = false
        // The key is cleared only on success, so a failed attempt keeps what was entered.
        apiKey.value = ""
        loadStripe(empty, status, webhook)
    } catch (e: Exception) {
        SettingsToaster.error(e, "Failed to connect Stripe")
    }
    connecting.value = false
}
