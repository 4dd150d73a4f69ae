/*
 * Shows the "open_deals" number from stats as a KPI tile, formatted by InsightFormat.count.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

// Open deals count tile.
internal class PipelineOpenDealsTile(
    private val stats: J,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // No accent or badge is passed.
        InsightKpiTile(
            label = "Open Deals",
            value = InsightFormat.count(stats[("open_deals")].num),
        )
    }
}
