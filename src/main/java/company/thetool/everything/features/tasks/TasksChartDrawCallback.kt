/*
 * Holds a chart's numbers, a TextMeasurer, a formatter and two Compose State objects, and acts as
 * a DrawScope lambda that hands all of them to drawTasksChart each time it is invoked.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import java.time.format.DateTimeFormatter

internal class TasksChartDrawCallback(
    private val value: Long,
    private val index: Int,
    private val rangeStart: Long,
    private val measurer: TextMeasurer,
    private val entries: List<Any>,
    private val left: Long,
    private val top: Long,
    private val formatter: DateTimeFormatter,
    private val stateStart: State<*>,
    private val stateEnd: State<*>,
) : (DrawScope) -> Unit {
    /**
     * The arguments keep constructor order, with the current DrawScope appended last.
     */
    override fun invoke(scope: DrawScope) =
        drawTasksChart(
            value,
            index,
            rangeStart,
            measurer,
            entries,
            left,
            top,
            formatter,
            stateStart,
            stateEnd,
            scope,
        )
}
