/*
 * Renders the Connections tile from the funnel's connections_accepted count, with a
 * linkedin_connections_accepted badge.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Overview tile for connections accepted. */
@Composable
internal fun LinkedinConnectionTile(funnel: J,inspect: MutableState<ReportDrilldown?>,badge: @Composable (String) -> Unit) {
	// remember keeps one onClick lambda across recompositions; it sets inspect to a connections
	// drilldown.
	InsightKpiTile(
		title = "Connections",
		value = InsightFormat.count(funnel.get("connections_accepted").num),
		onClick = remember { { inspect.value = ReportDrilldown("linkedin_connections_accepted") } }
	) { LinkedinConnectionsBadge(badge)() }
}
