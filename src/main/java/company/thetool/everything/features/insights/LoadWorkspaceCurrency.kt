/*
 * Reads the default_currency of the workspace with id wid, at most one row; any failure gives an
 * empty list.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.data.Db

internal suspend fun loadWorkspaceCurrency(wid: String): List<JsonNode> =
    runCatching {
        InsightService.rows(
            Db.from("workspaces")
                .select("default_currency")
                .eq("id", wid)
                .limit(1)
        )
    }.getOrDefault(emptyList())
