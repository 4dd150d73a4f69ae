/*
 * Captures drawChart's arguments in an object of type DrawScope.() -> Unit, so it can be passed
 * wherever a draw block is expected.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

class SupportChartDrawCallback(
    val values: List<*>,
    val start: Double,
    val end: Double,
    val color: Long,
    val labels: List<*>,
    val enabled: Boolean,
    val state: State<*>,
) : Function1<DrawScope, Unit> {
    /**
     * Each call forwards every stored field unchanged to drawChart on the given scope.
     */
    override fun invoke(content: DrawScope): Unit = content.drawChart(
        values = values,
        start = start,
        end = end,
        color = color,
        labels = labels,
        enabled = enabled,
        state = state,
    )
}
