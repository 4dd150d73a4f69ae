/*
 * Shows the average for the selected metric as a KPI tile, with the value formatted as currency.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Avg deal size / MRR / ARR per metric.
internal class AvgDealSizeTile(
    private val avg: Double,
    private val metric: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading metric.value here ties the label to that state: "mrr" and "arr" pick their own
        // labels, and any other value falls back to Avg Deal Size.
        InsightKpiTile(
            label = if (metric.value == "mrr") "Avg MRR" else if (metric.value == "arr") "Avg ARR" else "Avg Deal Size",
            value = InsightFormat.currency(avg),
        )
    }
}
