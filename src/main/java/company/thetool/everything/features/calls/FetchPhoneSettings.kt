package company.thetool.everything.features.calls

import company.thetool.everything.api.Api
import kotlinx.serialization.json.JsonElement

/** Returns the profile's phone settings, or null when the request fails. */
internal suspend fun fetchPhoneSettings(): JsonElement? =
    runCatching { Api.getJson("/api/profile/phone-settings", true) }.getOrNull()
