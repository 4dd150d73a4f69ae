/*
 * Loads the id, name, email and avatar of the profiles in the current session's workspace.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

internal class LoadProfiles(private val scope: CoroutineScope) {
    suspend fun load(): List<J>? {
        // When there is no workspace no query runs. A null query result also becomes an empty
        // list, so this load never returns null.
        val workspaceId = AppSession.workspaceId ?: return emptyList()
        return runQuery(
            scope,
            Db.from("profiles")
                .select("id, full_name, email, avatar_url")
                .eq("workspace_id", workspaceId),
        ) ?: emptyList()
    }
}
