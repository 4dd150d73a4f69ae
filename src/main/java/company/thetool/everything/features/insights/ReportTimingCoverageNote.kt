/*
 * Composes the explanatory note under the timing insights from two sentences. The first, chosen by
 * the basis state, says how many of the period's sends the figures are built from. The second,
 * chosen by the channel state, says what counts as a success. Both states are read during
 * composition, so changing either one rebuilds the note text.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ReportTimingCoverageNote(
    private val ch: J, private val totals: J, private val d: J,
    private val viewerTz: String, private val channelState: MutableState<String>, private val basisState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val coverage = ch.get("coverage")
        val sends =
            totals.get("sends").num
        // Gives a rounded share of sends over the coverage total; for example, 45 of 60 gives 75.
        // A total of zero or less yields 0 rather than dividing, which on doubles would give
        // Infinity or NaN.
        val covPct = if (coverage.get("total").num > 0) Math.round(
            sends / coverage.get("total").num * 100
            ).toInt() else 0
        val replyWindowDays = d.get("reply_window_days").int
        val linkedInChannel = channelState.value == "linkedin_connect"
        val basis =
            if (basisState.value ==
                "recipient"
            ) {
                "Built from " + InsightFormat.count(sends) +
                    " of " +
                    InsightFormat.count(coverage.get("total").num) +
                    " sends (" +
                    covPct +
                    "%) in this period: the ones whose contact has a location or timezone on file. Timezones are inferred from the contact's location, so multi-zone states resolve to their majority zone."
            } else {
                "Built from " + InsightFormat.count(sends) +
                    " of " +
                    InsightFormat.count(coverage.get("total").num) +
                    " sends (" +
                    covPct +
                    "%) in this period, bucketed in " +
                    viewerTz +
                    ". Sends to people with no linked contact record are excluded."
            }
        // Only linkedin_connect gets the acceptance wording; every other channel value gets the
        // reply rule. Both wordings quote the same reply_window_days.
        val acceptanceLine =
            if (linkedInChannel) {
                "An invite counts as accepted when the " +
                    "acceptance lands within $replyWindowDays days of " +
                    "sending it."
            } else {
                "A send counts as answered when a reply lands within " + "$replyWindowDays days and before the next " + "message out, so one reply credits one send."
            }
        InsightNote(
            text = basis + " " + acceptanceLine,
        )
    }
}
