/*
 * Renders the "Pipeline created" KPI tile, with the "pipeline_created" total formatted as
 * currency; the click drilldown written into the shared inspect state and the trailing badge both
 * use "pipeline_amount_created".
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PipelineCreatedTile(private val totals: ReportTotals, private val inspect: MutableState<ReportDrilldown?>, private val badge: @Composable (String) -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() {
            InsightKpiTile(label = "Pipeline created", value = InsightFormat.metric(totals.get("pipeline_created").num, "currency"),
                onClick = { inspect.value = ReportDrilldown("pipeline_amount_created") },
                trailing = { PipelineCreatedBadge(badge)() })
    }
}
