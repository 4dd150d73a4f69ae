package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Tiles are built as separate lambdas, so each one composes only when InsightGrid calls it, and
 * the list order is the order the tiles are shown in.
 */
private class ReportOverviewContent(
    private val isPerson: Boolean,
    private val base: Double,
    private val inspectState: MutableState<ReportDrilldown?>,
    private val badge: @Composable (String) -> Unit,
    private val replied: Double,
    private val funnel: JsonElement,
    private val revenue: Double,
    private val revenueMetricState: MutableState<String?>,
    private val kpis: JsonElement,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        InsightGrid(
            tiles = listOf<@Composable () -> Unit>(
                { ReachTile(isPerson = isPerson, base = base, inspectState = inspectState, badge = badge) },
                { RepliedTile(replied = replied, isPerson = isPerson, inspectState = inspectState) },
                { MeetingsTile(funnel = funnel, inspectState = inspectState, badge = badge) },
                { DealsTile(funnel = funnel, inspectState = inspectState, badge = badge) },
                { RevenueTile(revenue = revenue, revenueMetric = revenueMetricState) },
                {
                    // The drilldown key "win_rate" is the same as the KPI field read for the
                    // value, so the tile opens the detail for the number it shows.
                    InsightKpiTile(
                        label = "Win Rate", value = "${kpis.get("win_rate").int}%", onClick = { inspectState.value = ReportDrilldown("win_rate") },
                    )
                },
            ),
        )
    }
}
