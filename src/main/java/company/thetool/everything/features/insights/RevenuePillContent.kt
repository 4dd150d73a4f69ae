/*
 * Shows the revenue pill for revenueMetric's value; its callback updates that state, then persists
 * the new choice.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.EverythingApp

internal class RevenuePillContent(private val revenueMetric: MutableState<String>) {
	@Composable operator fun invoke() {
		val scope = revenueMetric.value
		ReportRevenuePill(scope,
			remember { {
				revenueMetric.value = it
				// Saved under overview-revenue-metric with apply, which writes to disk
				// asynchronously.
				EverythingApp.prefs.edit().putString("overview-revenue-metric", it).apply()
			} }
		)
	}
}
