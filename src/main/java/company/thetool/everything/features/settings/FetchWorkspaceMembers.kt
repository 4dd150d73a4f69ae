/*
 * Requests the workspace members endpoint through SettingsHTTP.tryGet and returns a nullable SJ.
 */
package company.thetool.everything.features.settings

internal suspend fun fetchWorkspaceMembers(): SJ? = SettingsHTTP.tryGet("/api/workspace/members")
