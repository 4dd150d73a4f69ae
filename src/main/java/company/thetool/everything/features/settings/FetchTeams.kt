/*
 * Requests the teams endpoint through SettingsHTTP.tryGet and returns a nullable SJ.
 */
package company.thetool.everything.features.settings

internal suspend fun fetchTeams(): SJ? = SettingsHTTP.tryGet("/api/teams")
