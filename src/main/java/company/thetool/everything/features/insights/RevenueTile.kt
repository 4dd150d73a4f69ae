package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Content slots of the channels tab's KPI tiles, one class per tile.
internal class RevenueTile(private val totals: ReportTotals, private val inspect: MutableState<ReportDrilldown?>, private val revenueMetric: MutableState<String>) : @Composable () -> Unit {
    @Composable override fun invoke() {
            // The shown value always comes from the "revenue" total; the picker only writes its
            // choice into revenueMetric, and a click opens the "revenue" drilldown.
            InsightKpiTile(label = "Revenue", value = InsightFormat.metric(totals.get("revenue").num, "currency"),
                color = InsightPalette.success,
                onClick = { inspect.value = ReportDrilldown("revenue") },
                trailing = { ReportMetricPicker(null, revenueMetric.value) { revenueMetric.value = it } })
    }
}

/** Overview tile for revenue, with a pill to pick the revenue metric. */
@Composable
internal fun RevenueTile(revenue: Double, revenueMetric: MutableState<String>) {
	// The pill only changes revenueMetric. The revenue figure itself comes from the caller.
	InsightKpiTile(
		title = "Revenue",
		value = InsightFormat.currency(revenue),
		accent = InsightPalette.chartSuccess
	) { RevenuePillContent(revenueMetric)() }
}
