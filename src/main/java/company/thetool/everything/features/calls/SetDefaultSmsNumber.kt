package company.thetool.everything.features.calls

import company.thetool.everything.api.Api

/** Best-effort persist of the default SMS from-number on the profile. */
internal suspend fun setDefaultSmsNumber(id: String) {
    // Any failure is swallowed, so callers never learn whether the save succeeded.
    runCatching { Api.patchJson("/api/profile/phone-settings", mapOf("defaultSmsNumberId" to id)) }
}
