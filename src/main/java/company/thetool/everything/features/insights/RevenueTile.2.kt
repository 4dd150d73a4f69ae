package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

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
