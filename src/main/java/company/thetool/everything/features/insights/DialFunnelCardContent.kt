/*
 * Shows the dial funnel as four stacked stages inside a titled chart card: dialled, connected,
 * conversation and meeting booked. Every stage reads its count from the same funnel node. The
 * subtitle takes the two seconds thresholds from that node, so the explanatory text always matches
 * the data.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class DialFunnelCardContent(
    private val funnel: JsonNode,
) {
    @Composable
    fun invoke() {
        InsightChartCard(
            title = "Dial funnel",
            subtitle = "Each step is a subset of the one above it. Connected = a pick-up disposition or ${funnel["connect_seconds"].int}s+ on the call; conversation = a connect that ran ${funnel["conversation_seconds"].int}s+.",
        ) {
            androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                // The first stage passes dialled as both its value and its second argument, and
                // gives no relative base or label.
                CallFunnelStage("Dialled", funnel["dialled"].num, funnel["dialled"].num)
                // Each later stage passes dialled as its second argument and the previous stage's
                // count as its third. For example, with 200 dialled and 50 connected, this stage
                // gets 50, 200 and 200 with "of dialled".
                CallFunnelStage("Connected", funnel["connected"].num, funnel["dialled"].num, funnel["dialled"].num, "of dialled")
                CallFunnelStage("Conversation", funnel["conversation"].num, funnel["dialled"].num, funnel["connected"].num, "of connects")
                // Only the last stage sets success to true.
                CallFunnelStage("Meeting booked", funnel["meeting"].num, funnel["dialled"].num, funnel["conversation"].num, "of conversations", success = true)
            }
        }
    }
}
