/*
 * Shows responses over sends via pct, or "--" when sends is not positive, avoiding division by
 * zero.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

@Composable
internal fun ReportTimingRateTile(nounTitle: String, totals: J) {
    ReportStatTile(
        "$nounTitle rate",
        if (totals.get("sends").num > 0) pct(totals.get("responses").num / totals.get("sends").num) else "--",
    )
}
