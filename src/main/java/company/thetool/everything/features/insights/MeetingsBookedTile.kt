/*
 * Renders the "Meetings booked" KPI tile, formatted as a count; the totals entry, the drilldown
 * written into the shared inspect state on click, and the trailing badge all use the key
 * "meetings_booked".
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MeetingsBookedTile(private val totals: ReportTotals, private val inspect: MutableState<ReportDrilldown?>, private val badge: @Composable (String) -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() {
            InsightKpiTile(label = "Meetings booked", value = InsightFormat.metric(totals.get("meetings_booked").num, "count"),
                onClick = { inspect.value = ReportDrilldown("meetings_booked") },
                trailing = { MeetingsBookedBadge(badge)() })
    }
}
