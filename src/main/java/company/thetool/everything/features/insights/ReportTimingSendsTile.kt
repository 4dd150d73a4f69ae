/*
 * Stat tile showing total sends from totals, formatted by InsightFormat.count.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

@Composable
internal fun ReportTimingSendsTile(totals: J) {
    ReportStatTile("Sends", InsightFormat.count(totals.get("sends").num))
}
