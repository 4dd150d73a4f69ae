/*
 * Stat tile titled with the noun, showing total responses formatted by InsightFormat.count.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

@Composable
internal fun ReportTimingResponsesTile(nounTitle: String, totals: J) {
    ReportStatTile(nounTitle, InsightFormat.count(totals.get("responses").num))
}
