package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// Slack message-history sync. POST /api/slack/sync then:
//   - status code 0 → error toast
//   - status "complete" → success toast with the imported message and channel counts
//   - any other status → nothing
internal suspend fun syncSlackMessages(syncing: MutableState<Boolean>) {
    setSlackSyncing(syncing, true)
    val (httpCode, sj) = SettingsHTTP.probe("POST", "/api/slack/sync", emptyMap())
    if (httpCode == 0) {
        SettingsToaster.error("Sync failed")
    } else if (sj["status"].string == "complete") {
        // A missing or non-integer count shows as 0 rather than failing the toast.
        val imported = sj["messagesImported"].int ?: 0
        val channels = sj["channelsSynced"].int ?: 0
        SettingsToaster.success("Synced $imported messages from $channels channels")
    }
    // Cleared on every branch, including a non-complete status that shows nothing.
    setSlackSyncing(syncing, false)
}
