/*
 * Renders the Meetings tile from the funnel's meetings_booked count with a meetings_booked badge.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MeetingsTile(private val funnel: J, private val inspect: MutableState<ReportDrilldown?>, private val badge: @Composable (String) -> Unit) {
	@Composable operator fun invoke() {
		// The onClick, kept across recompositions by remember, sets inspect to a meetings_booked
		// drilldown.
		InsightKpiTile(
			title = "Meetings",
			value = InsightFormat.count(funnel.get("meetings_booked").num),
			onClick = remember { { inspect.value = ReportDrilldown("meetings_booked") } }
		) { MeetingsBadge(badge)() }
	}
}
