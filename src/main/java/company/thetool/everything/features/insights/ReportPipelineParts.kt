/*
 * Holds the pieces of the pipeline tab. stageMetricValue picks the stage field for the chosen
 * measure, and every chart and label that shows money goes through it. The tile functions wrap
 * tile objects. pipelineKpis lays out a five-tile grid instead. The stage bar chart and the deal
 * funnel each come in two entry points, one that takes a MutableState and one that takes a plain
 * measure string, and both share one private body. reportGoalAmount returns a goal's target only
 * when it is above zero, and reportFormatPercent rounds to a whole percent.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlin.math.roundToInt

/** A stage's value in the chosen measure: ARR, MRR, or else the total amount. */
internal fun stageMetricValue(stage: J, metric: String): Double =
    stage[when (metric) { "arr" -> "total_arr"; "mrr" -> "total_mrr"; else -> "total_amount" }].num

// The pipeline tab's tiles, one per slot of its grid.
@Composable internal fun pipelineTotalTile(pipeline: Double, metric: MutableState<String>, badge: @Composable (String) -> Unit) = PipelineTotalTile(pipeline, metric, badge)()
/**
 * Each wrapper builds the named tile object and invokes it at once, so a new instance is made on
 * every recomposition.
 */
@Composable internal fun pipelineOpenDealsTile(metrics: J) = PipelineOpenDealsTile(metrics)()
@Composable internal fun pipelineWinRateTile(metrics: J, badge: @Composable (String) -> Unit) = WinRateTile(metrics, badge)()
@Composable internal fun pipelineAvgDealSizeTile(avg: Double, metric: MutableState<String>) = AvgDealSizeTile(avg, metric)()
@Composable internal fun pipelineAvgCycleTile(metrics: J) = AvgCycleTile(metrics)()

/** The pipeline KPIs: total in the chosen measure (with its goal progress), open deals, win rate, average deal and cycle. */
@Composable
internal fun pipelineKpis(pipeline: Double, metric: String, badge: @Composable (Double) -> Unit, kpis: J, avgDeal: Double) {
    // The tiles appear in this order. Only the pipeline tile has an accent and the goal badge, and
    // its title upper-cases the measure, so "arr" gives "Pipeline ARR". An average cycle of zero
    // or below, or a missing one, shows "-" and never "0d".
    InsightGrid(
        tiles = listOf(
            { InsightKpiTile("Pipeline ${metric.uppercase()}", InsightFormat.currency(pipeline), accent = InsightPalette.success, subtitle = null) { badge(pipeline) } },
            { InsightKpiTile("Open Deals", InsightFormat.count(kpis["open_deals"].num)) },
            { InsightKpiTile("Win Rate", "${kpis["win_rate"].int}%") },
            { InsightKpiTile("Avg Deal", InsightFormat.currency(avgDeal)) },
            { InsightKpiTile("Avg Cycle", if (kpis["avg_cycle_days"].num > 0.0) "${kpis["avg_cycle_days"].int}d" else "-") },
        ),
    )
}

/** Open pipeline by stage in the chosen measure. */
@Composable
internal fun pipelineByStage(metric: String, openStages: List<J>, stageColors: List<Color>) {
    // The chart title names the measure in upper case, matching the bars drawn below it.
    InsightChartCard("Pipeline by Stage (${metric.uppercase()})") { pipelineStageBarsOf(openStages, stageColors, metric) }
}

/**
 * Reading the state's value during composition subscribes to it, so switching the measure redraws
 * the bars.
 */
@Composable
internal fun pipelineStageBars(open: List<J>, stageColors: List<Color>, pipelineMetric: MutableState<String>) =
    pipelineStageBarsOf(open, stageColors, pipelineMetric.value)

@Composable
private fun pipelineStageBarsOf(open: List<J>, stageColors: List<Color>, metric: String) {
    // Bars are keyed by index. A stage's label falls back to its "stage" field. When stageColors
    // has fewer entries than there are stages, InsightPalette.color(i) fills the gap. "arr" and
    // "mrr" read total_arr and total_mrr, and any other measure reads total_amount.
    InsightBarChart(
        open.mapIndexed { i, s ->
            InsightBarDatum(i.toString(), s["label"].text ?: s["stage"].str, stageMetricValue(s, metric), stageColors.getOrElse(i) { InsightPalette.color(i) })
        },
        valueFormat = InsightFormat::currency,
    )
}

/** Every stage with its deal count as a bar against the largest stage, and its value. */
@Composable
internal fun pipelineTable(byStage: List<J>, maxStageCount: Double, colors: List<Color>, metric: String) {
    InsightChartCard("Deal funnel") { dealFunnelBarsOf(byStage, maxStageCount, colors, metric) }
}

/**
 * Like the stage-bar entry point, this reads the state's current value, so changing the measure
 * redraws the funnel.
 */
@Composable
internal fun dealFunnelBars(stages: List<J>, maxCount: Double, colors: List<Color>, metricState: MutableState<String>) =
    dealFunnelBarsOf(stages, maxCount, colors, metricState.value)

@Composable
private fun dealFunnelBarsOf(stages: List<J>, maxCount: Double, colors: List<Color>, metric: String) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Stage colours are matched by index, with the same palette fallback as the bar chart when
        // the list runs short.
        stages.forEachIndexed { i, s ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s["label"].text ?: s["stage"].str, modifier = Modifier.weight(1f), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
                    // Shows the deal count, then the stage's value in the chosen measure,
                    // separated by a middle dot.
                    Text(
                        "${InsightFormat.count(s["count"].num)} · ${InsightFormat.currency(stageMetricValue(s, metric))}",
                        modifier = Modifier.padding(start = 8.dp),
                        style = Type.sans(12.sp, color = Palette.secondary),
                    )
                }
                // The bar is the stage's count divided by the largest count, with that divisor
                // raised to at least 1. A count of 6 against a maximum of 12 fills half the bar,
                // and a maximum of 0 divides by 1, never by 0.
                InsightBar(s["count"].num / maxCount.coerceAtLeast(1.0), colors.getOrElse(i) { InsightPalette.color(i) })
            }
        }
    }
}

/** The target of the goal [key] in the report's scope, if one is set. */
internal fun reportGoalAmount(goals: ReportGoals, key: String, ctx: ReportContext): Double? =
    goals.goal(key, ctx.goalScope)?.get("target")?.double?.takeIf { it > 0.0 }

/** A whole percentage: 42.4 gives "42%". */
internal fun reportFormatPercent(value: Double): String = "${value.roundToInt()}%"
