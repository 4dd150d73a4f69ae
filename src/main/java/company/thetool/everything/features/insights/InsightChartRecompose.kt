/*
 * Captures chart composition arguments in an object shaped as a (Composer?, Int) -> Unit function,
 * so invoking it later calls composeInsightChart with the stored values.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composer

class InsightChartRecompose(val values: List<*>, val labels: List<*>, val kind: ChartKind, val spacing: Float, val onPointClick: (Any?) -> Any?, val onPointHover: (Any?) -> Any?, val highlightValue: Double?, val showLabels: Boolean, val padding: Float, val animated: Boolean, val showGrid: Boolean, val showLegend: Boolean, val hiddenSeries: Set<*>, val overlay: ChartOverlay, val maxHeight: Float, val markers: List<*>, val selectedIndex: Int, val columns: Int, val count: Int) : (Composer?, Int) -> Unit {
    /**
     * The nineteen stored fields go first in composeInsightChart's parameter order, then the
     * caller's composer and changed value pass through untouched.
     */
    override fun invoke(composer: Composer?, changed: Int): Unit = composeInsightChart(values, labels, kind, spacing, onPointClick, onPointHover, highlightValue, showLabels, padding, animated, showGrid, showLegend, hiddenSeries, overlay, maxHeight, markers, selectedIndex, columns, count, composer, changed)
}
