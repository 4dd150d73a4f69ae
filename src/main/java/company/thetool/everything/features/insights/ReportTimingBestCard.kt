/*
 * Renders the "Best time to send" insight card from the view's "best" object. It shows either an
 * empty state from ReportTimingBestEmpty or ranked picks from ReportTimingBestPicks. The basis
 * state is read on each composition, so switching it between recipient and viewer rewrites the
 * subtitle's time frame.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReportTimingBestCard(
    private val view: J, private val noun: String,
    private val basisState: MutableState<String>, private val minSends: Double,
) {
    @Composable
    operator fun invoke() {
        val best = view.get("best")
        // The frame these numbers displayed in: bucketed by the recipient's zone
        // or by the viewer's, depending on the basis.
        val timeFrame = if (basisState.value == "recipient") "their local time" else "your time"

        // Picks are shown when either windows or hours has entries. If only days or worst_hours
        // hold data, the card still falls back to the empty state.
        val hasGrid = best.get("windows").array.isNotEmpty() ||
            best.get("hours").array.isNotEmpty()
        if (!hasGrid) {
            InsightChartCard(
                title = "Best time to send",
                content = { ReportTimingBestEmpty(minSends)(this) },
            )
        } else {
            InsightChartCard(
                title = "Best time to send",
                subtitle = "Ranked by $noun rate in $timeFrame, shrunk toward your " +
                    "average for sample size",
                content = { ReportTimingBestPicks(best, minSends, noun)(this) },
            )
        }
    }
}
