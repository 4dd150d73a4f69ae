/*
 * Lays out the report overview as a grid of six KPI tiles. Each tile is a lambda, so InsightGrid
 * decides where it is composed. The first four tiles build an object and compose it with a
 * trailing (), and all of them share inspectState. RevenueTile is called directly and gets the
 * metric selection state instead.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReportOverviewContent(
    private val isPerson: Boolean,
    private val base: Double,
    private val inspectState: MutableState<ReportDrilldown?>,
    private val badge: @Composable (String) -> Unit,
    private val replied: Double,
    private val funnel: J,
    private val revenue: Double,
    private val revenueMetricState: MutableState<String>,
    private val kpis: J,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        InsightGrid(
            tiles = listOf<@Composable () -> Unit>(
                { PeopleReachedTile(isPerson, base, inspectState, badge)() },
                { RepliesTile(replied, isPerson, inspectState)() },
                { MeetingsTile(funnel, inspectState, badge)() },
                { DealsWonTile(funnel, inspectState, badge)() },
                { RevenueTile(revenue = revenue, revenueMetric = revenueMetricState) },
                {
                    // Shows the win_rate KPI as an int with a percent sign, so 42 reads "42%". A
                    // tap writes the drilldown key "win_rate" into inspectState.
                    InsightKpiTile(
                        label = "Win Rate", value = "${kpis.get("win_rate").int}%", onClick = { inspectState.value = ReportDrilldown("win_rate") },
                    )
                },
            ),
        )
    }
}
