/*
 * Wraps the per-channel trend data in a titled card, showing its series legend above a 220 dp
 * stacked bar chart.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun ReportChannelsTabPipelineCard(trend: J) {
    InsightChartCard("Pipeline by channel", "Which channels are ramping, and which are fading") {
        InsightSeriesLegend(trend)
        InsightWidgetChart(trend, "stacked_bar", height = 220.dp)
    }
}
