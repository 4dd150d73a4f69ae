/*
 * Renders the "Deals won" KPI tile from the "deals_won" total, formatted as a count; a click
 * writes a "deals_closed" drilldown into the shared inspect state, and the trailing badge uses
 * that same key.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DealsWonTile(private val totals: ReportTotals, private val inspect: MutableState<ReportDrilldown?>, private val badge: @Composable (String) -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() {
            InsightKpiTile(label = "Deals won", value = InsightFormat.metric(totals.get("deals_won").num, "count"),
                onClick = { inspect.value = ReportDrilldown("deals_closed") },
                trailing = { DealsWonBadge(badge)() })
    }
}
