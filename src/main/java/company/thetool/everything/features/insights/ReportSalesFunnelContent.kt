/*
 * Draws the sales funnel card: five ReportFunnelStage rows from first contact through deals won,
 * then a divider and a summary row with the overall conversion. Every stage gets the same maxF.
 * Each stage after the first shows its count as a rate of the stage above it, in the chain base →
 * replied → meetings_booked → deals_created → deals_won. Tapping a stage that has an onClick
 * writes a ReportDrilldown key into inspectState.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class ReportSalesFunnelContent(
    private val isPerson: Boolean,
    private val base: Double,
    private val maxF: Double,
    private val replied: Double,
    private val funnel: J,
    private val inspectState: MutableState<ReportDrilldown?>,
    private val reach: String,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        InsightChartCard(title = "Sales funnel") {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The first stage's label depends on isPerson, and it has no rate because nothing
                // comes before it.
                ReportFunnelStage(
                    Icon.users,
                    if (isPerson) "People Reached" else "Messages Sent",
                    base,
                    maxF,
                    onClick = { inspectState.value = ReportDrilldown("people_contacted") },
                )
                // Replies can only be drilled into when isPerson is true; otherwise this stage
                // gets a null handler.
                ReportFunnelStage(
                    Icon.reply,
                    "Replied",
                    replied,
                    maxF,
                    rate = InsightFormat.rate(replied, base),
                    onClick = if (isPerson) ({ inspectState.value = ReportDrilldown("reply_rate") }) else null,
                )
                ReportFunnelStage(
                    Icon.calendar,
                    "Meetings Booked",
                    funnel.get("meetings_booked").num,
                    maxF,
                    rate = InsightFormat.rate(funnel.get("meetings_booked").num, replied),
                    onClick = { inspectState.value = ReportDrilldown("meetings_booked") },
                )
                // Deals created and deals won pass no onClick, and only the final stage sets
                // highlight.
                ReportFunnelStage(Icon.navDeals, "Deals Created", funnel.get("deals_created").num, maxF, rate = InsightFormat.rate(funnel.get("deals_created").num, funnel.get("meetings_booked").num))
                ReportFunnelStage(Icon.star, "Deals Won", funnel.get("deals_won").num, maxF, rate = InsightFormat.rate(funnel.get("deals_won").num, funnel.get("deals_created").num), highlight = true)
            }
            Hairline()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label the spare width, which pushes the rate value to the
                // end of the row.
                Text("$reach-to-win conversion", style = Type.sans(12.sp, color = Palette.secondary), modifier = Modifier.weight(1f))
                // Unlike the stage rates, this compares deals_won with base directly, giving the
                // end-to-end conversion across the whole funnel.
                Text(
                    InsightFormat.rate(funnel.get("deals_won").num, base),
                    style = Type.sans(14.sp, FontWeight.Bold, InsightPalette.chartSuccess),
                )
            }
        }
    }
}
