/*
 * Writes integration connection status into the caller's Compose states.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Fetches the three status endpoints in parallel and publishes the results.
internal suspend fun CoroutineScope.loadIntegrationStatuses(
    gmailConnected: MutableState<Boolean>,
    outlookConnected: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    rollup: MutableState<Map<String, Boolean>>,
) {
    val rollupJob = async { SettingsHTTP.tryGet("/api/integrations/status") }
    val gmailJob = async { SettingsHTTP.tryGet("/api/gmail/status") }
    val outlookJob = async { SettingsHTTP.tryGet("/api/outlook/status") }
    // Gmail and Outlook are awaited before loading is cleared. A null response or an absent field
    // counts as not connected.
    gmailConnected.value = gmailJob.await()?.get("ownAccountConnected")?.isTrue ?: false
    outlookConnected.value = outlookJob.await()?.get("connected")?.isTrue ?: false
    loading.value = false
    // The rollup lands after loading is already false, and only when its request returned a
    // result; otherwise rollup keeps its old map.
    rollupJob.await()?.let { status ->
        rollup.value = status.get("connected").obj.mapValues { it.value.isTrue }
    }
}
