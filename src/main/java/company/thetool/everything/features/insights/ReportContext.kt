package company.thetool.everything.features.insights

import java.net.URLEncoder

data class ReportContext(
    val period: String,
    val rateMode: ReportRateMode,
    val scope: String, // workspace · user:ID · team:ID
    val tick: Int = 0,
) {
    // Scope as a query parameter (empty at workspace scope).
    val scopeQuery: String
        get() = when {
            // drop(5) strips the five-character prefix, so user:42 gives user_id=42. The ID is
            // appended unencoded, and any other scope counts as workspace.
            scope.startsWith("user:") -> "user_id=" + scope.drop(5)
            scope.startsWith("team:") -> "team_id=" + scope.drop(5)
            else -> ""
        }
    // URL-encoded period, with ':' left unescaped.
    val periodParam: String get() = URLEncoder.encode(period, "UTF-8").replace("%3A", ":")
    // user:ID / team:ID → the goal scope + its entity id (null at
    // workspace scope).
    val goalScope: Pair<String, String?> get() = when {
        scope.startsWith("user:") -> "user" to scope.drop(5)
        scope.startsWith("team:") -> "team" to scope.drop(5)
        else -> "workspace" to null
    }

    // Period, then optional extra params, then scope.
    fun query(extra: String = ""): String = buildString {
        // For example, period 7d, extra a=1 and scope team:9 give period=7d&a=1&team_id=9.
        append("period=").append(periodParam)
        if (extra.isNotEmpty()) append("&").append(extra)
        if (scopeQuery.isNotEmpty()) append("&").append(scopeQuery)
    }
}
