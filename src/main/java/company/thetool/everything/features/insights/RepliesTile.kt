/*
 * Shows the replied count in a Replies tile.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RepliesTile(private val replied: Double, private val isPerson: Boolean, private val inspect: MutableState<ReportDrilldown?>) {
	@Composable operator fun invoke() {
		// Only when isPerson is true does it get an onClick, setting a reply_rate drilldown;
		// otherwise onClick is null.
		InsightKpiTile(title = "Replies", value = InsightFormat.count(replied), onClick = if (isPerson) remember { { inspect.value = ReportDrilldown("reply_rate") } } else null)
	}
}
