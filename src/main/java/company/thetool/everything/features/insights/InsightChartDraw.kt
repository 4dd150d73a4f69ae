/*
 * Bundles every chart drawing input into an object that acts as a DrawScope callback, so the draw
 * logic can be passed around as a value.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/**
 * Implementing (DrawScope) -> Unit lets an instance stand wherever a draw block is expected.
 */
class InsightChartDraw(val text: Float, val left: Float, val xValues: List<*>, val yValues: List<*>, val target: Double?, val color: Long, val textMeasurer: TextMeasurer, val showTarget: Boolean, val gridLines: Int, val showValues: Boolean, val labels: List<*>, val lineWidth: Float, val selected: Set<*>, val chartOverlay: ChartOverlay, val lineColor: Long, val smooth: Boolean, val format: (Any?) -> Any?, val textStyle: TextStyle, val minValue: Double, val maxValue: Double, val radius: Float, val items: List<*>, val hoverState: MutableState<*>, val pressState: MutableState<*>, val series: List<*>, val filled: Boolean, val kind: ChartKind, val density: Float) : (DrawScope) -> Unit {
    /**
     * Fields go out in declaration order with the scope last, and this order must match
     * drawInsightChart's parameters; text, left, lineWidth, radius and density are all Float, so
     * swapping them would still compile but draw wrongly.
     */
    override fun invoke(scope: DrawScope): Unit = drawInsightChart(text, left, xValues, yValues, target, color, textMeasurer, showTarget, gridLines, showValues, labels, lineWidth, selected, chartOverlay, lineColor, smooth, format, textStyle, minValue, maxValue, radius, items, hoverState, pressState, series, filled, kind, density, scope)
}
