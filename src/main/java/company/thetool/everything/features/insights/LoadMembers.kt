/*
 * Reads profile rows for one workspace's members; any failure returns null rather than throwing.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.data.Db

internal suspend fun loadMembers(workspaceId: String): List<JsonNode>? = runCatching {
    InsightService.rows(
        Db.from("profiles").select("id, full_name, email, avatar_url").eq("workspace_id", workspaceId),
    )
}.getOrNull()
