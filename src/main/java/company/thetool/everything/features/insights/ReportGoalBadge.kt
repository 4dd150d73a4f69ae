package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

/**
 * Inline [InsightGoalBadge] wired to the report's [ReportGoals] and
 * [ReportContext].
 */
@Composable
internal fun ReportGoalBadge(goals: ReportGoals, context: ReportContext, key: String) {
    // Looks the goal up by key within context.goalScope.
    InsightGoalBadge(goals.goal(key, context.goalScope))
}
