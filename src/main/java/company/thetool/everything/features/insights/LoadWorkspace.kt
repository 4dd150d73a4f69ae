/*
 * Reads at most one workspace row, matched by id, with its name and working days; failure returns
 * null.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.data.Db

internal suspend fun loadWorkspace(workspaceId: String): List<JsonNode>? = runCatching {
    InsightService.rows(
        Db.from("workspaces").select("id, name, working_days").eq("id", workspaceId).limit(1),
    )
}.getOrNull()
