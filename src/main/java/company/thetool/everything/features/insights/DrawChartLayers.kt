package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Type
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private fun hoveredIndex(state: MutableState<Int?>): Int? = state.value

private fun chartSize(state: MutableState<IntSize>): IntSize = state.value

private fun setChartSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

private fun plotWidth(axisW: Float, chartSize: MutableState<IntSize>): Float =
    chartSize.value.width - axisW

/**
 * x position of point [i]. Categorical points sit at the centre of equal
 * bands; otherwise points run edge-to-edge — the first at the plot-left edge,
 * the last at the plot-right edge — and a single point sits in the middle.
 */
private fun xOf(
    isCategorical: Boolean,
    count: Int,
    axisW: Float,
    chartSize: MutableState<IntSize>,
    i: Int,
): Float {
    val left = cartesianChartPlotLeft(axisW)
    val width = plotWidth(axisW, chartSize)
    return if (isCategorical) {
        // Category bands: their centres are derivable from the ordinal alone.
        left + (i + 0.5f) * width / max(count, 1)
    } else {
        // Edge-to-edge points, so the first/last sit on the plot-left/right.
        if (count > 1) left + i * width / (count - 1) else left + width / 2
    }
}

/**
 * Map a pointer x to a point index, the inverse of [xOf]. For `isCategorical`
 * the plot is cut into equal bands and the pointer selects the band it is in;
 * otherwise it snaps to the nearest point.
 */
private fun indexAt(
    count: Int,
    isCategorical: Boolean,
    axisW: Float,
    chartSize: MutableState<IntSize>,
    x: Float,
): Int? {
    if (count == 0) return null
    val frac = (x - cartesianChartPlotLeft(axisW)) / plotWidth(axisW, chartSize)
    // Categorical picks the band the pointer falls in, time-series rounds to the nearest point.
    // With count 4 and frac 0.6: floor(2.4) = 2, and round(0.6 × 3) = round(1.8) = 2.
    val raw = if (isCategorical) floor(frac * count).toInt() else (frac * (count - 1)).roundToInt()
    // Pointers left or right of the plot clamp to the first or last index instead of returning
    // null.
    return raw.coerceIn(0, count - 1)
}

/**
 * Draws the chart into [scope]: dashed y gridlines with optional labels, the
 * x tick labels, the target line, the hover guide, then either bars
 * (categorical) or curved lines/areas, and finally the overlay line.
 */
private fun drawChartLayers(
    padT: Float,
    padB: Float,
    yMajors: List<Number>,
    xIdxs: List<Number>,
    target: Double?,
    targetColor: Color,
    measurer: TextMeasurer,
    isCategorical: Boolean,
    count: Int,
    stacked: Boolean,
    safeSeries: List<InsightSeries>,
    barWidthFraction: Float,
    hiddenRows: Set<Int>,
    secondary: ChartOverlay?,
    gridColor: Color,
    yLabels: Boolean,
    fmtTick: (Double) -> String,
    axisTextStyle: TextStyle,
    dataMin: Double,
    dataMax: Double,
    padL: Float,
    xLabels: List<String>,
    chartSize: MutableState<IntSize>,
    hoverIndex: MutableState<Int?>,
    rowColors: List<Color>?,
    dashed: Boolean,
    kind: ChartKind,
    fillAlpha: Float,
    scope: DrawScope,
) {
    val width = scope.size.width
    val plotH = scope.size.height - padT - padB

    // Y gridlines + labels.
    for (v in yMajors) {
        val dv = v.toDouble()
        val y = cartesianChartYOf(padT, plotH, dataMin, dataMax, dv)
        scope.drawLine(
            color = gridColor,
            start = Offset(cartesianChartPlotLeft(padL), y),
            end = Offset(width, y),
            strokeWidth = with(scope) { 0.5.dp.toPx() },
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(with(scope) { 3.dp.toPx() }, with(scope) { 3.dp.toPx() }),
            ),
        )
        if (yLabels) {
            val label = measurer.measure(fmtTick(dv), style = axisTextStyle)
            scope.drawText(label, topLeft = Offset(0f, y - label.size.height / 2))
        }
    }

    // X tick labels.
    for (idx in xIdxs) {
        val iv = idx.toInt()
        val lbl = if (iv in xLabels.indices) xLabels[iv] else ""
        val measured = measurer.measure(
            text = lbl, style = axisTextStyle, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            // Cap each tick (a band wide for categorical, a third of the plot
            // otherwise) so long labels ellipsize instead of bleeding off-plot.
            constraints = Constraints(
                maxWidth = (plotWidth(padL, chartSize) /
                    (if (isCategorical) max(count, 1).toFloat() else 3f)).toInt().coerceAtLeast(1),
            ),
        )
        // For categorical the tick sits under the bar centre; for time-series it
        // sits at each point's x, clamped inward at the ends so the label never
        // bleeds off the plot (drawText doesn't clip).
        var x = xOf(isCategorical, count, padL, chartSize, iv) - measured.size.width / 2
        if (!isCategorical) {
            // The first label starts at its point and the last ends at it. The count > 1 check
            // keeps a single label centred.
            if (iv == 0 && count > 1) x = xOf(isCategorical, count, padL, chartSize, iv)
            if (iv == count - 1 && count > 1) x = xOf(isCategorical, count, padL, chartSize, iv) - measured.size.width
        }
        // A final clamp keeps labels inside the canvas, because drawText doesn't clip.
        x = x.coerceIn(0f, scope.size.width - measured.size.width)
        scope.drawText(
            measured,
            topLeft = Offset(x, scope.size.height - padB + with(scope) { 4.dp.toPx() }),
        )
    }

    // The target line is skipped for null, zero or negative targets.
    if (target != null && target > 0) {
        val y = cartesianChartYOf(padT, plotH, dataMin, dataMax, target)
        scope.drawLine(
            color = targetColor.copy(alpha = 0.5f),
            start = Offset(cartesianChartPlotLeft(padL), y),
            end = Offset(width, y),
            strokeWidth = with(scope) { 1.dp.toPx() },
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(with(scope) { 3.dp.toPx() }, with(scope) { 3.dp.toPx() }),
            ),
        )
        val tl = measurer.measure("target", style = Type.sans(10.sp, color = targetColor))
        scope.drawText(tl, topLeft = Offset(scope.size.width - tl.size.width, y - tl.size.height - 2))
    }

    // The lambda rereads the hover state on each call.
    val hovered = hovered@{ hoveredIndex(hoverIndex) }
    if (hovered() != null && !isCategorical) {
        // Vertical guide line at the hovered point (time-series only).
        scope.drawLine(
            color = gridColor,
            start = Offset(xOf(isCategorical, count, padL, chartSize, hovered()!!), padT),
            end = Offset(xOf(isCategorical, count, padL, chartSize, hovered()!!), padT + plotH),
            strokeWidth = with(scope) { 1.dp.toPx() },
        )
    }

    // Bars (categorical only)
    if (isCategorical) {
        val band = plotWidth(padL, chartSize) / max(count, 1).toFloat()
        // Stacked series share one full-width slot. Otherwise each series gets an equal slice of
        // the bar.
        val slots = if (stacked) 1 else max(safeSeries.size, 1)
        val barW = band * barWidthFraction
        val slotW = barW / slots
        for (i in 0 until count) {
            if (hiddenRows.contains(i)) continue
            var cumulative = 0.0
            safeSeries.forEachIndexed slot@{ si, ser ->
                val value = if (i in ser.values.indices) ser.values[i] else 0.0
                val x = if (stacked) xOf(isCategorical, count, padL, chartSize, i) - barW / 2
                         else xOf(isCategorical, count, padL, chartSize, i) - barW / 2 + si * slotW
                // For a stacked bar, each segment starts where the previous one ended. Otherwise
                // bars rise from zero, or from dataMin when the whole axis is above zero.
                val yTop = cartesianChartYOf(padT, plotH, dataMin, dataMax, if (stacked) cumulative else max(0.0, dataMin))
                val yBot = cartesianChartYOf(padT, plotH, dataMin, dataMax, if (stacked) cumulative + value else value)
                // The corner radius is capped at half the slot width so narrow bars still fit.
                // Stacked segments stay square.
                val radius = if (stacked) 0f else min(with(scope) { 6.dp.toPx() }, slotW / 2)
                // A per-row colour, when given, overrides the series colour for every series in
                // that row.
                val fill = (rowColors?.getOrNull(i)) ?: ser.color
                // Only segments extending more than half a pixel from yTop toward yBot are drawn,
                // so zero-height segments and values on the other side of the base are skipped.
                if ((yTop - yBot) > 0.5f) scope.drawTopRounded(fill, Rect(x, yBot, x + slotW, yTop), radius)
                cumulative += value
            }
        }
    } else {
        // Draw each series as a curved path; undashed area and line series also
        // fill under a faint gradient.
        for (ser in safeSeries) {
            val pts = ser.values.mapIndexed { i, v ->
                Offset(xOf(isCategorical, count, padL, chartSize, i), cartesianChartYOf(padT, plotH, dataMin, dataMax, v))
            }
            if (pts.isEmpty()) continue
            if (pts.size == 1) {
                scope.drawCircle(ser.color, with(scope) { 4.dp.toPx() }, pts[0])
                continue
            }
            val curve = monotonePath(pts)
            if (!dashed && (kind == ChartKind.Area || kind == ChartKind.Line)) {
                val fill = Path().apply {
                    addPath(curve)
                    // The fill follows the curve and then drops to the plot bottom before closing.
                    lineTo(pts.last().x, padT + plotH)
                    lineTo(pts.first().x, padT + plotH)
                    close()
                }
                scope.drawPath(fill, Brush.verticalGradient(listOf(ser.color.copy(alpha = fillAlpha), ser.color.copy(alpha = 0f)), startY = padT, endY = padT + plotH))
            }
            scope.drawPath(curve, ser.color, style = Stroke(width = with(scope) { 2.dp.toPx() }, cap = StrokeCap.Round, pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(with(scope) { 4.dp.toPx() }, with(scope) { 3.dp.toPx() })) else null))
            // The hover dot is drawn only if this series has a value at that index.
            hovered()?.let { h -> pts.getOrNull(h)?.let { scope.drawCircle(ser.color, with(scope) { 3.5.dp.toPx() }, it) } }
        }
    }

    secondary?.let { ov ->
        if (ov.values.isEmpty()) return@let
        // The overlay uses its own scale with the top at three times its maximum, so its peak
        // reaches a third of the plot height. A max of 10 gives top 30; values of at most 1 use
        // the floor of 3.
        val ovMax = (ov.values.maxOrNull() ?: 0.0) * 3
        val top = max(ovMax, 3.0)
        val pts = ov.values.mapIndexed { i, v ->
            Offset(xOf(isCategorical, count, padL, chartSize, i), padT + (1f - (v / top).toFloat()) * plotH)
        }
        if (pts.size > 1) {
            val path = Path().apply { moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) } }
            scope.drawPath(path, ov.color, style = Stroke(width = with(scope) { 2.dp.toPx() }, cap = StrokeCap.Round))
        }
    }
}

private fun hoveredIndexValue(state: MutableState<Int>): Int = state.value
private fun setHoveredIndex(state: MutableState<Int>, value: Int) { state.value = value }
