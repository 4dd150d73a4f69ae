package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** The calls volume card's body: the mode toggles, the charts and the stat pills. */
@Composable
internal fun ColumnScope.CallsRateContent(
    daily: List<J>,
    points: List<InsightPoint>,
    colors: Map<String, Color>,
    convLabel: String,
    showConvRate: MutableState<Boolean>,
    chartMode: MutableState<String>,
    viewMode: MutableState<String>,
    ratePoints: List<InsightPoint>,
    labels: Map<String, String>,
    view: J,
    prev: J,
) = ReportCallsTabCardContent(daily, points, colors, convLabel, showConvRate, chartMode, viewMode, ratePoints, labels, view, prev)(this)

/** The calls summary card's body: the summary grid. */
internal fun ReportCallsTabSummaryContent(d: J, badge: @Composable (String) -> Unit): @Composable ColumnScope.() -> Unit = {
    val scope = this
    with(SummaryGridContent(d, badge)) { scope.invoke() }
}
