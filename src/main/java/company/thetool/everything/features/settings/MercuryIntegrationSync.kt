/*
 * Asks the server to run a Mercury sync, reloads status through load, and shows a toast with the
 * imported transaction count. If any step throws, it shows an error toast instead.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun mercuryIntegrationSync(
  syncing: MutableState<Boolean>,
  status: MutableState<SJ?>,
) {
  syncing.value = true
  try {
    val state: SJ = SettingsHTTP.post("/api/finance/mercury/sync", emptyMap())
    load(status)
    var imported: Int? = state.get("result").get("transactions").getInt()
    SettingsToaster.success("Synced ${imported ?: 0} recent transactions")
  } catch (e: Exception) {
    SettingsToaster.error(e, "Sync failed")
  }
  // This line runs after success and after a caught failure, so the syncing flag is cleared either
  // way.
  syncing.value = false
}
