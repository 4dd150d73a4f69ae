/*
 * Draws the loss section from one losses object. When the data allows, it shows bars of lost deals
 * per stage; otherwise it shows a callout explaining why none are shown. A second, unconditional
 * chart then shows open deals by stage from the stuck array.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import androidx.compose.material3.Text

@Composable
internal fun ColumnScope.ReportChannelsTabLossesChart(losses: J) {
    // Bars need both recording on and total_lost above zero. Recording with zero losses and no
    // recording at all each get their own callout text.
    if (losses.get("recording").bool && losses.get("total_lost").num > 0.0) {
        ReportStageBars(
            losses.get("stages").array.map {
                // Each bar is the stage label, its lost figure and its value formatted as
                // currency.
                Triple(
                    it.get("label").str,
                    it.get("lost").num,
                    InsightFormat.metric(it.get("value").num, "currency"),
                )
            },
            InsightPalette.negative,
        )
    } else {
        InsightCallout(
            if (losses.get("recording").bool) "No deals were lost in this period."
            else "Marking a deal lost overwrites the stage it was in, so the stage it died in can only come from a transition log. " +
                "Nothing has been recorded yet, and this fills in as deals start moving.",
        )
    }
    // Independent of the lost-stage chart above: where the open book is
    // stuck, whether or not anything has actually been marked lost yet.
    Hairline()
    Text(
        "WHERE OPEN DEALS ARE SITTING NOW",
        style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary).copy(letterSpacing = 0.6.sp),
    )
    ReportStageBars(
        losses.get("stuck").array.map {
            // The caption joins the currency value with median_age_days read as a whole number of
            // days.
            Triple(
                it.get("label").str,
                it.get("open").num,
                "${InsightFormat.metric(it.get("value").num, "currency")} \u00b7 ${it.get("median_age_days").int}d since last touch",
            )
        },
        InsightPalette.info,
    )
}
