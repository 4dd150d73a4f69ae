/*
 * Shows base as a count, titled People Reached when isPerson is true and Messages Sent otherwise.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PeopleReachedTile(private val isPerson: Boolean, private val base: Double, private val inspect: MutableState<ReportDrilldown?>, private val badge: @Composable (String) -> Unit) {
	@Composable operator fun invoke() {
		// Both titles set the same people_contacted drilldown and badge, so only the label
		// changes.
		InsightKpiTile(title = if (isPerson) "People Reached" else "Messages Sent", value = InsightFormat.count(base), onClick = remember { { inspect.value = ReportDrilldown("people_contacted") } }) { PeopleContactedBadge(badge)() }
	}
}
