/*
 * Renders the deal funnel bars inside an insight chart card titled "Deal funnel".
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** Deal funnel card for the pipeline stages. */
@Composable
internal fun dealFunnelCard(stages: List<J>, maxCount: Double, allStageColors: List<Color>, metricState: MutableState<String>) {
    // Arguments pass through unchanged, so the bars share the stage chart's metric state.
    InsightChartCard("Deal funnel") { dealFunnelBars(stages, maxCount, allStageColors, metricState) }
}
