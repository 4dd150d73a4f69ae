/*
 * Fetches the mail preferences, returning SJ.NULL when tryGet yields nothing.
 */
package company.thetool.everything.features.settings

// GET /api/mail/preferences.
internal suspend fun mailboxPreferences(): JsonNode {
    return SettingsHTTP.tryGet("/api/mail/preferences") ?: SJ.NULL
}
