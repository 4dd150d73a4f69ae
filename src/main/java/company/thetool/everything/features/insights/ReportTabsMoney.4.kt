package company.thetool.everything.features.insights

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import kotlin.math.max

// --- Reports tab ------------------------------------------------------------

@Composable
fun ReportPipelineTab(ctx: ReportContext) {
    val load = remember { InsightLoad() }
    val goals = remember { ReportGoals() }
    var metric by remember { mutableStateOf(EverythingApp.prefs.getString("pipeline-report-metric", "arr") ?: "arr") }
    // Keyed on ctx, so both loads run again whenever the context changes.
    LaunchedEffect(ctx) { load.load("/api/reports/pipeline?" + ctx.query()); goals.load(ctx) }
    ReportLoaded(load, { Text("Total value", fontSize = 18.sp, fontWeight = FontWeight.Bold) }) { d ->
        val byStage = d.get("deals_by_stage").array
        val kpis = d.get("kpis")
        // Pipeline = everything except closed deals.
        val openStages = byStage.filter { it.get("stage").text != "closed_won" && it.get("stage").text != "closed_lost" }
        val valSel = metric
        // Only "arr" and "mrr" pick their own keys; any other stored metric falls back to the
        // plain value key, here and below.
        val pipelineVal = kpis.get(when { valSel == "arr" -> "pipeline_arr"; valSel == "mrr" -> "pipeline_mrr"; else -> "pipeline_value" }).num
        val valS = metric
        val avgDeal = kpis.get(when { valS == "arr" -> "avg_deal_arr"; valS == "mrr" -> "avg_deal_mrr"; else -> "avg_deal_size" }).num
        // Never below 1.0. An empty stage list or all-zero counts still give 1.0; counts 3 and 7
        // give 7.0.
        val maxStageCount = max(byStage.maxOfOrNull { it.get("count").num } ?: 1.0, 1.0)
        // Goal badge shown next to a KPI value, based on the goals loaded for this context.
        val badge: @Composable (Double) -> Unit = { value ->
            val quota = reportGoalAmount(goals, "pipeline-quota", ctx)
            if (quota != null) Text(reportFormatPercent(100.0 * value / quota) + " of goal")
        }
        val stageColors = openStages.map { InsightPalette.stage(it.get("color").text) }
        // Each colour list is index-aligned with its own stage list.
        val tableColors = byStage.map { InsightPalette.stage(it.get("color").text) }
        val kpiRow: @Composable () -> Unit = { pipelineKpis(pipelineVal, metric, badge, kpis, avgDeal) }
        // Null when there are no stages or every stage is closed.
        val stageChart: (@Composable () -> Unit)? = if (openStages.isNotEmpty()) {
            { pipelineByStage(metric, openStages, stageColors) }
        } else null
        val tableCard: @Composable () -> Unit = { pipelineTable(byStage, maxStageCount, tableColors, metric) }
        fun stageValue(stage: J): Double {
            val s = metric
            return stage.get(when { s == "arr" -> "total_arr"; s == "mrr" -> "total_mrr"; else -> "total_amount" }).num
        }
        val sel = metric
        val chartData = mapOf(
            "pipeline:by_stage" to ReportChartData.multi(openStages.map { it.get("stage").str to it.get("label").str }, listOf(
                Triple("value", sel.uppercase(), Pair("currency", openStages.map { stageValue(it) })),
                Triple("count", "Deals", Pair("count", openStages.map { it.get("count").num })),
            )),
        )
        ReportPanels("pipeline", listOf(ReportPanel("pipeline:kpis", kpiRow), ReportPanel("pipeline:by_stage", stageChart), ReportPanel("pipeline:table", tableCard)), chartData)
    }
}
