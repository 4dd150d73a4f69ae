package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// Loads the Slack channel list once, keeping only entries of type "channel".
suspend fun loadSupportChannels(channels: MutableState<List<SJ>?>) {
    // A non-null value, even an empty list after a failed request, prevents any refetch.
    if (channels.value != null) return
    val r = SettingsHTTP.tryGet("/api/slack/channels")
    val list = r?.get("channels")?.array
        ?.filter { it["type"].string == "channel" } ?: emptyList()
    channels.value = list
}
