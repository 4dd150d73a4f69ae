/*
 * Fetches Slack status via tryGet, substituting SJ.NULL when it yields null.
 */
package company.thetool.everything.features.settings

internal suspend fun fetchSlackStatus(): SJ =
    SettingsHTTP.tryGet("/api/slack/status") ?: SJ.NULL
