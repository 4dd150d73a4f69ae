/*
 * Shows the channel revenue split as a 170 dp donut chart inside a titled card.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun ReportChannelsTabRevenueCard(split: J) {
    InsightChartCard("Revenue by channel", "Where the money actually came from") {
        InsightWidgetChart(split, "donut", height = 170.dp)
    }
}
