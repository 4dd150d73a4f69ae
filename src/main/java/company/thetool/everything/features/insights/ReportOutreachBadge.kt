package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

/** Goal badge for one metric key in the context's goal scope. */
@Composable
internal fun ReportOutreachBadge(key: String, goals: ReportGoals, context: ReportContext) {
    // The same key can resolve to different goals per context scope.
    InsightGoalBadge(goals.goal(key, context.goalScope))
}
