/*
 * Fetches the Slack connection status through SettingsHTTP.tryGet, returning a nullable result.
 */
package company.thetool.everything.features.settings

suspend fun slackStatus(): SJ? = SettingsHTTP.tryGet("/api/slack/status")
