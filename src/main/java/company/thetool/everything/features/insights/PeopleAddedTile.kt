/*
 * Renders the "People added" KPI tile from the "people_added" total as a count, with a
 * "people_added" badge; a click stores a drilldown keyed "people_contacted" in the shared inspect
 * state.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PeopleAddedTile(private val totals: ReportTotals, private val inspect: MutableState<ReportDrilldown?>, private val badge: @Composable (String) -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() {
            InsightKpiTile(label = "People added", value = InsightFormat.metric(totals.get("people_added").num, "count"),
                onClick = { inspect.value = ReportDrilldown("people_contacted") },
                trailing = { PeopleAddedBadge(badge)() })
    }
}
