/*
 * Sends a Mercury token and environment to the server. On success it closes the dialog, clears the
 * token field, reloads the status and shows the organization name in a toast. The connecting flag
 * stays true for the whole exchange.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun mercuryConnect(
    token: String,
    environment: String,
    dialogOpen: MutableState<Boolean>,
    tokenText: MutableState<String>,
    status: MutableState<JsonNode?>,
    connecting: MutableState<Boolean>
) = run {
    connecting.value = true
    try {
        val body = SettingsHTTP.post(
            "/api/finance/mercury/connect",
            mapOf(
                "token" to token,
                "environment" to environment
            )
        )
        dialogOpen.value = false
        tokenText.value = ""
        loadMercury(status)
        // Falls back to the word Mercury when the response has no organizationName text.
        SettingsToaster.success(
            "Connected ${body["organizationName"].text ?: "Mercury"}. Importing your transactions now."
        )
    } catch (e: Exception) {
        SettingsToaster.error(e, "Could not connect Mercury")
    }
    connecting.value = false
}
