/*
 * Patches the default text transport, keeping the saving flag true during the request and showing
 * an error toast on failure.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** Saves where texts are sent from. */
suspend fun saveIMessageTransport(value: String, savingTransport: MutableState<Boolean>) {
  savingTransport.value = true
  try {
    SettingsHTTP.patch("/api/messages/preferences", mapOf("defaultTextTransport" to value))
  } catch (e: Exception) {
    SettingsToaster.error("Failed to save where texts send from")
  }
  // Runs after success or a caught exception, so the flag clears either way.
  savingTransport.value = false
}
