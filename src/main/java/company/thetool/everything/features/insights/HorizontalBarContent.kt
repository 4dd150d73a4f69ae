/*
 * Renders one fixed-height horizontal bar for a row, sized against the caller's constraints and
 * colored by the row's position through InsightPalette.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape

/** One bar whose width is the row value's share of [maxValue], clamped to the available width. */
internal class HorizontalBarContent(private val node: JsonNode, private val maxValue: Double, private val index: Int) {
    /**
     * As an extension on BoxWithConstraintsScope it can only be called inside BoxWithConstraints,
     * whose maxWidth is the full-length bar.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // For example, 30 against a maxValue of 120 gives 0.25, a quarter of maxWidth.
        val f = (node["value"].num / maxValue).toFloat().coerceIn(0f, 1f)
        // The clip comes before the background, so the color fills only the clipped shape.
        Box(
            Modifier.width(maxWidth * f).height(16.dp)
                .clip(ContinuousShape(0.dp, 4.dp, 4.dp, 0.dp))
                .background(InsightPalette.color(index)),
        )
    }
}
