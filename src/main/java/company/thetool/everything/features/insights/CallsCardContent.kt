/*
 * Puts the calls rate view inside an insight card with 16dp of spacing around its content. The
 * constructor stores all eleven inputs, and invoke passes them on unchanged and in the same order
 * to CallsRateContent. The three MutableState values are shared objects, so any change made
 * through them is also seen by the caller that owns them.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CallsCardContent(
    private val daily: List<JsonNode>,
    private val points: List<InsightPoint>,
    private val colors: Map<String, Color>,
    private val convLabel: String,
    private val showConvRate: MutableState<Boolean>,
    private val chartMode: MutableState<String>,
    private val viewMode: MutableState<String>,
    private val ratePoints: List<InsightPoint>,
    private val labels: Map<String, String>,
    private val view: JsonNode,
    private val prev: JsonNode,
) {
    @Composable
    fun invoke() {
        InsightCard(
            contentSpacing = 16.dp,
        ) {
            // The argument order must match CallsRateContent's parameter order, because the call
            // uses positional arguments.
            CallsRateContent(daily, points, colors, convLabel, showConvRate, chartMode, viewMode, ratePoints, labels, view, prev)
        }
    }
}
