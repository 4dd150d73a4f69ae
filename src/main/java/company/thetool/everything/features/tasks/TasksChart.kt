/*
 * Draws a task activity card that shows how many tasks were created and completed in a chosen
 * timeframe, how each count changed against the preceding period, and a two-series line chart.
 * TasksActivityChart holds the picker and metric state, filters tasks by type, gets dated points
 * and the previous range from TaskChartMath, then hands the points to ChartCanvas and the counts
 * to two Legend chips. Tapping a chip isolates one metric, and ChartCanvas fades the other series
 * out. Axis labels and both series place themselves through chartX and chartY, so they stay
 * aligned.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.localDark
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.Type

import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun TasksActivityChart(tasks: List<TaskItem>) {
    var timeframe by remember { mutableStateOf(TaskTimeframe.ThisMonth) }
    // "all" means no type filter, and it is also the id of the first type option, so picking that
    // option clears the filter.
    var type by remember { mutableStateOf("all") }
    // Null shows both series; "created" or "completed" isolates that one series in the chart and
    // highlights its chip.
    var metric by remember { mutableStateOf<String?>(null) }
    var typeOpen by remember { mutableStateOf(false) }
    var timeframeOpen by remember { mutableStateOf(false) }
    val dark = localDark.current
    val created = if (dark) Color(0xFF7AC8F0) else Color(0xFFA6BFD0)
    val completed = if (dark) Color(0xFF5EE0A0) else Color(0xFF9DBE9F)
    val range = timeframe.range()
    val filtered = if (type == "all") tasks else tasks.filter { it.taskType == type }
    // Each point is (date, created, completed), built from the type-filtered tasks over the
    // selected range.
    val points = TaskChartMath.points(filtered, range)
    // A task belongs to a range by its creation date
    fun within(task: TaskItem, range: TaskChartRange): Boolean {
        // A task with no creation time is counted in no range. Both ends of the range are
        // inclusive, so for a range of 1 to 31 March a task created on 31 March counts and one
        // created on 1 April does not.
        val date = task.created?.atZone(TaskDates.zone)?.toLocalDate() ?: return false
        return !date.isBefore(range.start) && !date.isAfter(range.end)
    }
    val inRange = filtered.filter { within(it, range) }
    val createdCount = inRange.size
    // This counts tasks created in the range that have any completion time, whenever that
    // completion happened.
    val completedCount = inRange.count { it.completedAt != null }
    val previous = TaskChartMath.previous(range)
    val inPrevious = filtered.filter { within(it, previous) }
    val previousCreated = inPrevious.size
    val previousCompleted = inPrevious.count { it.completedAt != null }
    // The change is relative to the same counts over the previous range, and Legend shows no
    // percentage when it is null.
    val createdChange = TaskChartMath.change(createdCount, previousCreated)
    val completedChange = TaskChartMath.change(completedCount, previousCompleted)
    Column(Modifier.padding(horizontal = Metrics.gutter), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Activity", style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
            Spacer(Modifier.weight(1f))
            Box(contentAlignment = Alignment.TopStart) {
                TaskSelectLabel(if (type == "all") "All types" else TaskTypes.info(type).label, onClick = { typeOpen = true })
                GlassPicker(
                    typeOpen,
                    { typeOpen = false },
                    listOf(PickerOption("all", "All types")) + typeOptions(),
                    setOf(type),
                    false,
                    "type",
                    null,
                    null,
                    { type = it.id },
                )
            }
            Box(contentAlignment = Alignment.TopStart) {
                TaskSelectLabel(timeframe.label, onClick = { timeframeOpen = true })
                GlassPicker(
                    timeframeOpen,
                    { timeframeOpen = false },
                    TaskTimeframe.entries.map { PickerOption(it.name, it.label) },
                    setOf(timeframe.name),
                    false,
                    "timeframe",
                    false,
                    null,
                    { timeframe = TaskTimeframe.valueOf(it.id) },
                )
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(ContinuousShape(Metrics.webCardRadius))
                .background(Palette.card)
                .border(1.dp, Palette.hairline, ContinuousShape(Metrics.webCardRadius))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ChartCanvas(points, created, completed, metric)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Tapping the selected chip clears the metric and shows both series again, while
                // tapping the other chip switches to it.
                Legend(metric == "created", createdCount, "created", created, createdChange) {
                    metric = if (metric == "created") null else "created"
                }
                Legend(metric == "completed", completedCount, "completed", completed, completedChange) {
                    metric = if (metric == "completed") null else "completed"
                }
            }
        }
    }
}

@Composable
fun TaskSelectLabel(
    title: String,
    content: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // A 32dp rounded chip that plays a light haptic before running onClick, with optional leading
    // content ahead of the title and a chevron after it.
    Row(
        Modifier
            .height(32.dp)
            .clip(ContinuousShape(12.dp))
            .background(Palette.ground)
            .border(1.dp, Palette.hairline, ContinuousShape(12.dp))
            .tap(onClick = {
                Haptic.light()
                onClick()
            })
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content?.invoke()
        Text(title, maxLines = 1, style = Type.sans(12.sp, color = Palette.ink))
        IconView(Icon.chevronDown, 14.dp, color = Palette.ink.copy(alpha = .5f))
    }
}

@Composable
private fun Legend(
    selected: Boolean,
    count: Int,
    label: String,
    color: Color,
    change: Double?,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .widthIn(min = 120.dp)
            .height(36.dp)
            .clip(capsule)
            .background(if (selected) Palette.tabActive else Palette.ground)
            .border(1.dp, Palette.hairline, capsule)
            .tap(onClick = {
                Haptic.selection()
                onClick()
            })
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(color, CircleShape))
        Text(count.toString(), style = Type.sans(11.sp, FontWeight.SemiBold, Palette.ink))
        Text(label, style = Type.sans(10.sp, color = Palette.secondary))
        // The change is rounded before display. For example, 0.4 rounds to 0 and shows a neutral
        // "0%" with no arrow, while -12.6 rounds to -13 and shows a danger-coloured down chevron
        // with "13%". The sign is dropped because the icon already gives the direction.
        change?.let {
            val rounded = it.roundToInt()
            if (rounded == 0) Text("0%", style = Type.sans(10.sp, color = Palette.secondary)) else {
                val changeColor = if (rounded > 0) Color(0xFF11A389) else Palette.danger
                Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconView(if (rounded > 0) Icon.arrowUp else Icon.chevronDown, 9.dp, color = changeColor)
                    Text("${abs(rounded)}%", style = Type.sans(10.sp, color = changeColor))
                }
            }
        }
    }
}

@Composable
private fun ChartCanvas(points: List<Triple<java.time.LocalDate, Int, Int>>, created: Color, completed: Color, metric: String?) {
    val measurer = rememberTextMeasurer()
    val ink = Palette.ink
    val grid = Palette.hairline
    // A series fades to zero only when the other metric is selected, so a null metric keeps both
    // series fully visible, and each change animates over 300ms.
    val createdAlpha by animateFloatAsState(if (metric == "completed") 0f else 1f, tween(300), label = "created")
    val completedAlpha by animateFloatAsState(if (metric == "created") 0f else 1f, tween(300), label = "completed")
    // The maximum is taken over both series so they share one y scale, and an empty list gives 0.
    // niceMax turns this into the top value of the axis.
    val maxValue = points.maxOfOrNull { maxOf(it.second, it.third) } ?: 0
    val yMax = TaskChartMath.niceMax(maxValue)
    val format = DateTimeFormatter.ofPattern("d MMM", Locale.US)
    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        // 28dp is reserved on the left for the y labels and 20dp at the bottom for the date
        // labels. From here on, height is the plot height with y growing downward.
        val left = 28.dp.toPx()
        val bottom = 20.dp.toPx()
        val width = size.width - left
        val height = size.height - bottom
        val labelStyle = Type.sans(11.sp, color = ink)
        // Five dashed gridlines are drawn at quarters of yMax. The value uses integer division, so
        // a yMax of 10 gives labels 0, 2, 5, 7 and 10.
        for (step in 0..4) {
            val value = yMax * step / 4
            val y = height - height * step / 4f
            drawLine(
                grid,
                Offset(left, y),
                Offset(size.width, y),
                1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
            )
            // Each y label sits at the canvas's left edge, 7dp above its gridline.
            drawLabel(measurer, value.toString(), Offset(0f, y - 7.dp.toPx()), labelStyle)
        }
        // The gridlines and y labels are drawn even when there are no points.
        if (points.isEmpty()) return@Canvas
        // At most four date labels are drawn. For 30 points they go at indices 0, 10, 20 and 29,
        // and distinct drops any index that repeats.
        val labels = if (points.size <= 4) points.indices.toList() else listOf(0, points.size / 3, points.size * 2 / 3, points.lastIndex).distinct()
        labels.forEach { index ->
            val text = points[index].first.format(format)
            val layout = measurer.measure(text, labelStyle)
            // Each label is centred under its point, then clamped so it starts no further left
            // than the plot and does not run past the canvas's right edge.
            val x = (chartX(points, left, width, index) - layout.size.width / 2).coerceIn(left, size.width - layout.size.width)
            drawText(layout, topLeft = Offset(x, height + 4.dp.toPx()))
        }
        // The created series is drawn first, so the completed series paints on top of it.
        drawChartSeries(points, height, left, width, yMax, points.map { it.second }, created, createdAlpha)
        drawChartSeries(points, height, left, width, yMax, points.map { it.third }, completed, completedAlpha)
    }
}

/**
 * A single point is centred. Otherwise points are spaced evenly from left to left + width, so 3
 * points with left 28 and width 300 land at 28, 178 and 328.
 */
private fun chartX(points: List<Triple<java.time.LocalDate, Int, Int>>, left: Float, width: Float, index: Int): Float =
    if (points.size == 1) left + width / 2f else left + width * index / (points.size - 1)

/**
 * Zero maps to the baseline and yMax to the top, with Float division. For example, height 160,
 * yMax 10 and value 5 give 80.
 */
private fun chartY(height: Float, yMax: Int, value: Int): Float = height - height * value / yMax

/**
 * The series is skipped entirely while fully transparent, and a lone point is drawn as a 4dp dot
 * instead of a line.
 */
private fun DrawScope.drawChartSeries(
    points: List<Triple<java.time.LocalDate, Int, Int>>,
    height: Float,
    left: Float,
    width: Float,
    yMax: Int,
    values: List<Int>,
    color: Color,
    alpha: Float,
) {
    if (alpha <= 0f) return
    if (points.size == 1) {
        drawCircle(color.copy(alpha = alpha), 4.dp.toPx(), Offset(chartX(points, left, width, 0), chartY(height, yMax, values[0])))
        return
    }
    val path = Path()
    values.forEachIndexed { index, value ->
        val x = chartX(points, left, width, index)
        val y = chartY(height, yMax, value)
        // Both control points sit at the horizontal midpoint, the first at the previous y and the
        // second at the current y. The curve is therefore flat at each point and never goes above
        // or below its two neighbouring values.
        if (index == 0) path.moveTo(x, y) else {
            val previousX = chartX(points, left, width, index - 1)
            val previousY = chartY(height, yMax, values[index - 1])
            val controlX = (previousX + x) / 2
            path.cubicTo(controlX, previousY, controlX, y, x, y)
        }
    }
    // The fill reuses the line, drops to the baseline under the last point, runs back under the
    // first point and closes, which shades the area beneath the curve.
    val fill = Path().apply {
        addPath(path)
        lineTo(chartX(points, left, width, values.lastIndex), height)
        lineTo(chartX(points, left, width, 0), height)
        close()
    }
    // The gradient runs from a quarter of the series alpha at the top of the plot to fully
    // transparent at the baseline.
    drawPath(fill, Brush.verticalGradient(listOf(color.copy(alpha = alpha * .25f), color.copy(alpha = 0f)), 0f, height))
    drawPath(path, color.copy(alpha = alpha), style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
}

/**
 * The text is measured again on every call, then drawn with its top-left corner at the given
 * offset.
 */
private fun DrawScope.drawLabel(measurer: androidx.compose.ui.text.TextMeasurer, text: String, offset: Offset, style: androidx.compose.ui.text.TextStyle) {
    drawText(measurer.measure(text, style), topLeft = offset)
}
