package company.thetool.everything.features.calls

import company.thetool.everything.api.Api
import kotlinx.serialization.json.JsonElement

/** Returns the workspace's Twilio numbers, or null when the request fails. */
internal suspend fun fetchTwilioNumbers(): JsonElement? = runCatching { Api.getJson("/api/twilio/numbers") }.getOrNull()
