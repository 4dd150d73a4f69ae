package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

/** Goal badge for a metric key, looked up in the report's goal scope. */
internal class ReportCallsTabBadge(private val goals: ReportGoals, private val ctx: ReportContext) :
    @Composable (String) -> Unit {
    @Composable
    override fun invoke(key: String) {
        
    // Looked up on every recomposition of the badge; nothing is cached here.
    InsightGoalBadge(goals.goal(key, ctx.goalScope))
    }
}
