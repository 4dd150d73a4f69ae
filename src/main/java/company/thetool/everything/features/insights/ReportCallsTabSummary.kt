package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

/** Summary card of the calls tab; its content gets the report data and the goal badge. */
internal class ReportCallsTabSummary(private val d: J, private val badge: @Composable (String) -> Unit) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        
    // The data and badge go to the content unchanged; this class adds only the card around them.
    InsightChartCard("Summary", null, null, ReportCallsTabSummaryContent(d, badge))
    }
}
