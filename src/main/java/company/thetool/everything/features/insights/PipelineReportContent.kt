/*
 * Lays out the pipeline report: six KPI tiles, then the stage chart and the deal funnel. One
 * pipelineMetric state feeds the total and average tiles, the stage chart and the funnel, so
 * changing the measure in the stage chart updates them all.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// ── Pipeline Report ────────────────────────────────────────────────────────────

@Composable
fun ReportPipelineTab(
    ctx: ReportContext,
    goals: ReportGoals,
    metrics: J,
    open: List<J>,
    filtered: List<J>,
    stages: List<J>,
    stageColors: List<Color>,
    allStageColors: List<Color>,
    maxCount: Double,
    pipelineMetric: MutableState<String>,
) {
    val badge: @Composable (String) -> Unit = { key -> ReportGoalBadge(goals, ctx, key) }
    val pipeline = metrics["pipeline"].num
    // Divides by filtered's size, not open's. An empty list gives 0.0 rather than NaN or infinity;
    // for example, 30000 over 3 deals gives 10000.
    val avg = if (filtered.isEmpty()) 0.0 else pipeline / filtered.size
    InsightGrid(
        tiles = listOf(
            { pipelineTotalTile(pipeline, pipelineMetric, badge) },
            { pipelineOpenDealsTile(metrics) },
            { pipelineWinRateTile(metrics, badge) },
            { pipelineAvgDealSizeTile(avg, pipelineMetric) },
            { pipelineAvgCycleTile(metrics) },
            { InsightKpiTile("Created This Month", InsightFormat.count(metrics["deals_this_month"].num)) },
        )
    )
    pipelineStageCharts(open, stageColors, pipelineMetric)
    dealFunnelCard(stages, maxCount, allStageColors, pipelineMetric)
}
