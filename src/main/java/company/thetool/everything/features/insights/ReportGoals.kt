/*
 * Fetches the goals report into Compose-observable state, then finds single goals in it by metric
 * key and scope; goal returns null until a load succeeds.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ReportGoals {
    var payload: J? by mutableStateOf(null)
        private set

    suspend fun load(ctx: ReportContext) {
        if (ctx.period.isEmpty()) return
        payload = runCatching {
            InsightCache.load("/api/reports/goals?${ctx.query()}").json
        }.getOrNull()
    }

    fun goal(key: String, scope: Pair<String, String?>): J? {
        val data = payload ?: return null
        return data.get("goals")?.array?.firstOrNull {
            // Workspace scope ignores scope_id; other scopes also need scope_id to equal
            // scope.second.
            it.get("metric_key").text == key &&
                it.get("scope").text == scope.first &&
                (scope.first == "workspace" || it.get("scope_id").text == scope.second)
        }
    }
}
