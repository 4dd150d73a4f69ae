/*
 * Draws a multi-series line or area chart on a Compose Canvas, with optional vertical marker
 * lines, grid, data points, a highlighted column and x-axis labels. A remembered list of
 * Animatables, one per series, is reset and animated by a LaunchedEffect under the same keys. The
 * draw pass reads each value to scale that series' points up from the plot's bottom edge. Every
 * layer positions itself through the same local helpers: cartesianChartXOf for columns and yOf for
 * values. The y range comes from the series not listed in hidden.
 */
package company.thetool.everything.features.insights

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
private fun CartesianChart(
    labels: List<String>,
    series: List<InsightSeries>,
    kind: ChartKind,
    chartHeight: Dp,
    formatStart: (Double) -> String,
    formatEnd: (Double) -> String,
    highlight: Double?,
    showGrid: Boolean = false,
    strokeWidth: Float,
    showPoints: Boolean,
    smooth: Boolean,
    showLabels: Boolean,
    hidden: Set<Int>,
    overlay: ChartOverlay = ChartOverlay(),
    chartPadding: Dp,
    markers: List<Double> = emptyList(),
) {
    // With fewer than two labels there is no span to plot, so a placeholder replaces the whole
    // chart and nothing below runs.
    if (labels.size < 2) {
        InsightEmpty("Need 2+ data points", "Collect more insights to form a chart.", chartHeight)
        return
    }
    // Used only for the highlight column line, while each series takes its own color by index.
    val primary = Colors[0]
    val density = LocalDensity.current
    val animations = InsightChartDefaults.motion
    val labelFont = with(density) { overlay.labelFontSize(10.sp).toPx() }
    val labelStyle = MaterialTheme.typography.labelSmall.merge(TextStyle(fontSize = with(density) { labelFont.toSp() }))
    val textMeasurer = rememberTextMeasurer()
    // Entrance animation runs only when both the overlay and the chart motion defaults allow it.
    val animateSeries = overlay.animateScaleOnLoad && animations.seriesEntranceEnabled
    // One Animatable per series, in series order, so the draw pass can fetch a series' scale by
    // its index. A value of 0 starts a series flat on the baseline, and 1 draws it at full height
    // straight away.
    val animatedValues = remember(series, kind, animateSeries, animations.animationSpeed) {
        if (animateSeries) {
            series.map { Animatable(0f) }
        } else {
            series.mapIndexed { _, _ -> Animatable(1f) }
        }
    }
    // Shares the remember keys, so the values are reset and replayed whenever the series, kind,
    // flag or speed change. animateTo suspends, so series animate one after another, not together.
    // Area charts are snapped to 1 first.
    LaunchedEffect(series, kind, animateSeries, animations.animationSpeed) {
        if (animateSeries) {
            animatedValues.forEach { anim ->
                anim.snapTo(if (kind == ChartKind.Area) 1f else 0f)
                anim.animateTo(1f, tween(animations.entranceDurationMs, easing = FastOutSlowInEasing))
            }
        }
    }
    // Converts the padding from dp to pixels by hand; the same pad is used as the plot's left and
    // top inset.
    val pad = chartPadding.value.times(density.density)
    fun plotLeft(): Float = pad
    Canvas(Modifier.fillMaxWidth().height(chartHeight)) {
        val left = plotLeft()
        val top = pad
        val width = cartesianChartPlotWidth(size.width, pad)
        val height = cartesianChartPlotHeight(size.height, pad)
        // Markers are fractions of the plot width: duplicates are dropped, they are sorted, and
        // anything outside 0..1 is ignored. Colors cycle by position in this sorted list.
        val visibleMarkers = markers.distinct().sorted().filter { it in 0.0..1.0 }
        visibleMarkers.forEachIndexed { index, marker ->
            val markerColor = CHART_MARKER_COLORS[index % CHART_MARKER_COLORS.size]
            val markerX = left + width * marker.toFloat()
            drawLine(
                markerColor.copy(alpha = 0.8f),
                Offset(markerX, top),
                Offset(markerX, size.height - pad),
                strokeWidth = 1.5.dp.toPx(),
            )
        }
        // Indices 0..3 give four horizontal lines at 0, 1/3, 2/3 and all of the height, and 0..4
        // give five vertical lines at quarter steps.
        if (showGrid) {
            (0..3).forEach {
                val y = top + height * it / 3f
                drawLine(
                    SLATE.copy(alpha = .14f),
                    Offset(left, y),
                    Offset(left + width, y),
                    strokeWidth = 1f,
                )
            }
            (0..4).forEach {
                val x = width * it / 4f
                drawLine(
                    SLATE.copy(alpha = .14f),
                    Offset(left + x, top),
                    Offset(left + x, top + height),
                    strokeWidth = 1f,
                )
            }
        }
        fun cartesianChartXOf(i: Int): Float =
            left + cartesianChartXAxisPos(i.toFloat(), labels.lastIndex.toFloat(), width)
        // The range is built only from visible series, so hiding a series can rescale the ones
        // that remain.
        val allValues = series.filterIndexed { index, _ -> index !in hidden }
            .flatMap { it.values }
        val min = chartRangeMin(allValues)
        val max = chartRangeMax(allValues)
        // Maps a value into the plot area, with larger values drawn nearer the top.
        fun yOf(value: Double): Float =
            top + height * (1 - ((value - min) / (max - min)).toFloat())
        // Each point is pulled toward the bottom edge by its series' scale. With top 10, height
        // 100 and rawY 30 at scale 0.5, y is 110 - 80 * 0.5 = 70.
        series.forEachIndexed { seriesIndex, s ->
            if (seriesIndex in hidden) return@forEachIndexed
            val color = Colors[seriesIndex % Colors.size]
            // A series without a matching Animatable is drawn at full scale.
            val scale = animatedValues.getOrElse(seriesIndex) { Animatable(1f) }.value
            if (kind == ChartKind.Area && scale > 0f) {
                val path = Path()
                s.values.forEachIndexed { index, value ->
                    val x = cartesianChartXOf(index)
                    val rawY = yOf(value)
                    val y = top + height - (top + height - rawY) * scale
                    if (index == 0) {
                        path.moveTo(x, y)
                    } else {
                        path.lineTo(x, y)
                    }
                }
                // Closes the outline down to the bottom edge under the last and first points, so
                // the gradient fills the area beneath the line.
                val fillPath = Path().apply {
                    addPath(path)
                    lineTo(cartesianChartXOf(s.values.lastIndex), top + height)
                    lineTo(cartesianChartXOf(0), top + height)
                    close()
                }
                drawPath(fillPath, Brush.verticalGradient(listOf(color.copy(.30f), Color.Transparent)))
            }
            // Stroke width is taken in dp and converted to pixels here.
            if (s.values.isNotEmpty() && scale > 0f) {
                drawPath(
                    Path().apply {
                        s.values.forEachIndexed { index, value ->
                            val x = cartesianChartXOf(index)
                            val rawY = yOf(value)
                            val y = top + height - (top + height - rawY) * scale
                            if (index == 0) {
                                moveTo(x, y)
                            } else {
                                lineTo(x, y)
                            }
                        }
                    },
                    color,
                    style = Stroke(strokeWidth.dp.toPx(), cap = StrokeCap.Round),
                )
                if (showPoints) {
                    s.values.forEachIndexed { index, value ->
                        val x = cartesianChartXOf(index)
                        val rawY = yOf(value)
                        drawCircle(
                            color,
                            2.8.dp.toPx(),
                            Offset(x, top + height - (top + height - rawY) * scale),
                        )
                    }
                }
            }
        }
        // Turns a pixel x into the nearest label index by linear interpolation across the plot,
        // clamped to the valid range. With left 16, width 200 and lastIndex 4, x = 100 gives 84 /
        // 200 * 4 = 1.68, which rounds to 2.
        fun cartesianChartNearestIndex(x: Float): Int =
            ((x - left) / width * labels.lastIndex).roundToInt().coerceIn(0, labels.lastIndex)
        // The highlight value is read as a pixel x and snapped to a column. Its dots use yOf
        // directly, so they sit at final positions whatever the entrance scale.
        highlight?.let {
            val i = cartesianChartNearestIndex(it.toFloat())
            val x = cartesianChartXOf(i)
            drawLine(
                primary.copy(.42f),
                Offset(x, top),
                Offset(x, top + height),
                strokeWidth = 1.dp.toPx(),
            )
            series.forEachIndexed { si, s ->
                if (si in hidden) return@forEachIndexed
                // Series with fewer values than the highlighted index are skipped.
                val v = s.values.getOrNull(i) ?: return@forEachIndexed
                drawCircle(
                    Colors[si % Colors.size],
                    3.5.dp.toPx(),
                    Offset(x, yOf(v)),
                )
            }
        }
        // EveryOther and EveryThird always keep the last label as well; any other density keeps
        // only the first and last. With six labels, EveryThird shows indices 0, 3 and 5.
        if (showLabels && overlay.showXAxis) {
            labels.forEachIndexed { i, l ->
                val show = when (overlay.xAxisTickDensity) {
                    XAxisTickDensity.All -> true
                    XAxisTickDensity.EveryOther -> i % 2 == 0 || i == labels.lastIndex
                    XAxisTickDensity.EveryThird -> i % 3 == 0 || i == labels.lastIndex
                    else -> i == 0 || i == labels.lastIndex
                }
                if (show) {
                    // The text comes from formatStart applied to the index, not from the labels
                    // list.
                    val text = formatStart(i.toDouble())
                    // Each label is anchored just below the plot at its column and rotated about
                    // that anchor, so tilted labels pivot at their tick.
                    val point = Offset(cartesianChartXOf(i), top + height + cartesianChartAxisLabelGapPx(density.density))
                    rotate(overlay.xLabelRotation, point) {
                        drawText(
                            textMeasurer,
                            text,
                            point,
                            labelStyle,
                            TextOverflow.Ellipsis,
                            maxLines = overlay.maxXLabelLines,
                        )
                    }
                }
            }
        }
    }
}
