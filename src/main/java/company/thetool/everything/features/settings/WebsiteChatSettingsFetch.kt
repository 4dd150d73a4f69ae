/*
 * Fetches website chat settings, turning any exception thrown by the request into null.
 */
package company.thetool.everything.features.settings

internal suspend fun fetchWebsiteChatSettings(): SJ? =
    runCatching { SettingsHTTP.get("/api/website-chat/settings") }.getOrNull()
