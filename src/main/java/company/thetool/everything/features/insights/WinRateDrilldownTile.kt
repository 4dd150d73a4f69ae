/*
 * Renders the "Win rate" KPI tile without a badge; a click stores a "win_rate" drilldown in the
 * shared inspect state.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WinRateDrilldownTile(private val totals: ReportTotals, private val inspect: MutableState<ReportDrilldown?>) : @Composable () -> Unit {
    @Composable override fun invoke() {
            // Math.round rounds half up, so a total of 42.5 shows as "43%".
            InsightKpiTile(label = "Win rate", value = "${Math.round(totals.get("win_rate").num)}%", color = InsightPalette.success, onClick = { inspect.value = ReportDrilldown("win_rate") })
    }
}
