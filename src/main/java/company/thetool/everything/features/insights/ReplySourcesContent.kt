/*
 * Renders the reply sources chart card. On each composition it reads two totals from its
 * attribution and segment inputs. It then passes them, with every other constructor value
 * unchanged, to ReplySourcesBody inside an InsightChartCard with a fixed title and subtitle.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

private class ReplySourcesContent(
    private val attribution: J,
    private val seg: J,
    private val dataset: J,
    private val channels: List<Triple<String, Icon, String>>,
    private val reviewOpenState: MutableState<Boolean>,
    private val reach: String,
    private val replied: Double,
    private val base: Double,
    private val funnel: J,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Only these two values are derived here. The body also receives seg and dataset, so it
        // gets the raw inputs alongside the totals.
        val totalReplies = attribution.get("total_replies").num
        val totalSeg = seg.get("total").num
        InsightChartCard(title = "Reply sources", subtitle = "Where are your replies coming from?") {
            ReplySourcesBody(
                totalReplies = totalReplies,
                dataset = dataset,
                totalSeg = totalSeg,
                seg = seg,
                channels = channels,
                reviewOpenState = reviewOpenState,
                reach = reach,
                replied = replied,
                base = base,
                funnel = funnel,
            )
        }
    }
}
