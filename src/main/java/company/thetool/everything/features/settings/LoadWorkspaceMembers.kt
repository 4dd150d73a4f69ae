/*
 * Fetches the workspace members through SettingsHTTP.tryGet, possibly as null.
 */
package company.thetool.everything.features.settings

internal suspend fun loadWorkspaceMembers(): SJ? = SettingsHTTP.tryGet("/api/workspace/members")
