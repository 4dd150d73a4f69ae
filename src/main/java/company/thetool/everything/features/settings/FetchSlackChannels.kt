package company.thetool.everything.features.settings

// GET /api/slack/channels; the channel list used by the notification rules sheet.
internal suspend fun fetchSlackChannels(): SJ? = SettingsHTTP.tryGet("/api/slack/channels")
