/*
 * Draws line/area charts and horizontal bar charts on Compose canvases, with axis ranges taken
 * from niceTicks. Both public composables compute ticks first and use the first and last tick as
 * the plotted range, so the grid, the axis labels and the data share one scale. Line points are
 * spaced evenly across the width and joined by smooth, which limits control points so curves stay
 * between neighbouring values. drawChart is a loosely typed DrawScope variant that takes untyped
 * lists and a State and converts what it can to numbers.
 */
package company.thetool.everything.features.support

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// Line and bar charts in the app's palette with nice rounded axis ticks.

/**
 * "Nice" axis ticks covering [minValue, maxValue] (the range always includes 0): rounded
 * multiples of 1/2/2.5/5/10 ×10^k.
 */
fun niceTicks(maxValue: Double, minValue: Double = 0.0, count: Int = 4): List<Double> {
    // minValue above 0 is lowered to 0, so an all-positive axis starts at zero. When nothing lies
    // above that bound, hi moves one unit up, so step is always positive before log10 is taken.
    val lo = minOf(0.0, minValue)
    val hi = if (maxValue > lo) maxValue else lo + 1.0
    val step = (hi - lo) / count
    // mag is the power of ten at or below step, so 10·mag always exceeds step and first always
    // finds a match. For example, max 37 with count 4 gives step 9.25, mag 10, chosen 10 and ticks
    // 0, 10, 20, 30, 40.
    val mag = 10.0.pow(floor(log10(step)))
    val niceSteps = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { it * mag }
    val chosen = niceSteps.first { it >= step }
    // Both ends snap outward to multiples of chosen. With min -12 and max 37, step is 12.25,
    // chosen is 20, and the ticks are -20, 0, 20, 40.
    val first = floor(lo / chosen) * chosen
    val last = ceil(hi / chosen) * chosen
    val ticks = mutableListOf<Double>()
    var t = first
    // The half-step slack keeps the last tick even when repeatedly adding chosen drifts slightly
    // past it.
    while (t <= last + chosen / 2) {
        ticks.add(t)
        t += chosen
    }
    return ticks
}

/** Horizontal dashed gridlines at each tick. */
private fun DrawScope.grid(ticks: List<Double>, lo: Double, hi: Double, color: Color) {
    // lo maps to the bottom edge and hi to the top, and span is a divisor, so callers must pass hi
    // different from lo. Ticks outside that range land off the canvas.
    val span = hi - lo
    for (v in ticks) {
        val y = (size.height - ((v - lo) / span * size.height)).toFloat()
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 0.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
        )
    }
}

/**
 * One series of [values] (numbers) drawn from [start] (bottom) to [end] (top) in the ARGB [color],
 * over dashed gridlines at the tick values in [labels]; [enabled] fills below the line and [state]
 * holds the reveal progress (0..1).
 */
internal fun DrawScope.drawChart(
    values: List<*>, start: Double, end: Double, color: Long, labels: List<*>, enabled: Boolean, state: State<*>,
) {
    val c = Color(color)
    // A flat range is widened by one unit so the y mapping below never divides by zero.
    val hi = if (end == start) start + 1.0 else end
    // Labels that are not numbers are dropped from the grid, while values that are not numbers
    // plot as 0.
    grid(labels.mapNotNull { (it as? Number)?.toDouble() }, start, hi, c.copy(alpha = 0.15f))
    val vals = values.map { (it as? Number)?.toDouble() ?: 0.0 }
    // The grid is still drawn when there is no data, but smooth needs at least one point, so
    // drawing stops here.
    if (vals.isEmpty()) return
    // A State value that is not a number draws at full height.
    val progress = (state.value as? Number)?.toFloat() ?: 1f
    val n = vals.size
    val pts = vals.mapIndexed { i, v ->
        val x = if (n == 1) size.width / 2 else i * (size.width / (n - 1))
        Offset(x, (size.height - ((v - start) / (hi - start) * size.height * progress)).toFloat())
    }
    val path = smooth(pts)
    if (enabled) {
        val fill = Path().apply {
            // From the curve's last point the path drops to the bottom edge, runs back under the
            // first x and closes, enclosing the area under the line.
            addPath(path); lineTo(pts.last().x, size.height); lineTo(pts.first().x, size.height); close()
        }
        drawPath(fill, brush = Brush.verticalGradient(listOf(c.copy(alpha = 0.25f), c.copy(alpha = 0f))))
    }
    drawPath(path, color = c, style = Stroke(width = 2.dp.toPx()))
    // With one point the path is only a moveTo and strokes nothing visible, so a dot marks the
    // value.
    if (n == 1) drawCircle(c, radius = 4.dp.toPx(), center = pts[0])
}

/** Catmull-Rom-style cubic smoothing through [xy]. */
private fun smooth(xy: List<Offset>): Path {
    val p = Path()
    p.moveTo(xy[0].x, xy[0].y)
    // Segment i joins points i-1 and i. The outer neighbours are clamped to the list ends, so the
    // first and last segments reuse their end points. xy must not be empty.
    for (i in 1 until xy.size) {
        val p0 = xy[max(0, i - 2)]
        val p1 = xy[i - 1]
        val p2 = xy[i]
        val p3 = xy[min(xy.size - 1, i + 1)]
        // Catmull-Rom control points, with the Y of each clamped to the segment's Y range so the
        // curve can't overshoot its end points.
        val ylo = minOf(p1.y, p2.y)
        val yhi = maxOf(p1.y, p2.y)
        // For y values 0, 100, 100, 0, the middle segment gets cp1y = 100 + 100/6 ≈ 116.7, which
        // is clamped to 100, so a flat run stays flat instead of bulging.
        val cp1y = (p1.y + (p2.y - p0.y) / 6f).coerceIn(ylo, yhi)
        val cp2y = (p2.y - (p3.y - p1.y) / 6f).coerceIn(ylo, yhi)
        // X control points are not clamped. With evenly spaced x, they fall at most a third of the
        // spacing inside the segment.
        p.cubicTo(
            p1.x + (p2.x - p0.x) / 6f, cp1y,
            p2.x - (p3.x - p1.x) / 6f, cp2y,
            p2.x, p2.y,
        )
    }
    return p
}

/** First and last category labels; ranges like "A–B" show only their outer ends. */
@Composable
private fun EdgeLabels(labels: List<String>, leadingPad: Dp) {
    if (labels.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = leadingPad, top = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // substringBefore returns the whole label when it has no dash, so plain labels show
        // unchanged.
        Text(labels.first().substringBefore("–"), maxLines = 1, style = Type.sans(11.sp, color = Palette.secondary))
        Box(Modifier.weight(1f))
        // With a single label, it appears only once, at the left.
        if (labels.size > 1) {
            Text(labels.last().substringAfterLast("–"), maxLines = 1, style = Type.sans(11.sp, color = Palette.secondary))
        }
    }
}

/** Line/area chart. Each series is a [Color] + values positioned along [labels]; [yLabel] (or [format]) writes the
 *  axis values. */
@Composable
fun SupportLineChart(
    labels: List<String>,
    series: List<Pair<Color, List<Double>>>,
    modifier: Modifier = Modifier,
    fillBelow: Boolean = true,
    format: ((Double) -> String)? = null,
    yLabel: (Double) -> String = format ?: { SupportFormat.grouped(it) },
) {
    // Every series shares one scale built from all their values. With no data, the ticks run from
    // 0 to 1 in steps of 0.25.
    val all = series.flatMap { it.second }
    val ticks = niceTicks(all.maxOrNull() ?: 0.0, all.minOrNull() ?: 0.0)
    val lo = ticks.first()
    // hi is lifted if the ticks collapse to one value, keeping hi - lo nonzero in the y mapping.
    val hi = ticks.last().let { if (it == lo) lo + 1.0 else it }
    val gridCol = Palette.hairline
    val progress = animateFloatAsState(targetValue = 1f, animationSpec = Motion.smooth(), label = "chart")

    Column(modifier = modifier) {
        Row(Modifier.weight(1f)) {
            // Y-axis label column.
            Column(
                modifier = Modifier.width(40.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End,
            ) {
                // The ticks are reversed so the highest one is listed first and SpaceBetween puts
                // it at the top, matching the grid's direction.
                ticks.reversed().forEach { v ->
                    Text(yLabel(v), maxLines = 1, style = Type.sans(10.sp, color = Palette.secondary))
                }
            }
            // Drawing follows the padding in the modifier chain, so size inside this block
            // excludes the 6 dp insets.
            Canvas(modifier = Modifier.weight(1f).fillMaxSize().padding(start = 6.dp, top = 6.dp, bottom = 6.dp)) {
                grid(ticks, lo, hi, gridCol)
                series.forEachIndexed { si, (color, vals) ->
                    if (vals.isEmpty()) return@forEachIndexed
                    // Each series spreads its own points over the full width, so series of
                    // different lengths are stretched rather than aligned by index.
                    val n = vals.size
                    val xAt = { i: Int -> if (n == 1) size.width / 2 else i * (size.width / (n - 1)) }
                    val pts = vals.mapIndexed { i, v ->
                        val y = (size.height - ((v - lo) / (hi - lo) * size.height * progress.value)).toFloat()
                        Offset(xAt(i), y)
                    }
                    val path = smooth(pts)
                    // Only the first series gets the gradient. Series draw in list order, so later
                    // lines paint over earlier ones and over that fill.
                    if (fillBelow && si == 0) {
                        val fill = Path().apply {
                            addPath(path)
                            lineTo(pts.last().x, size.height)
                            lineTo(pts.first().x, size.height)
                            close()
                        }
                        drawPath(
                            fill,
                            brush = Brush.verticalGradient(
                                listOf(
                                    color.copy(alpha = 0.25f),
                                    color.copy(alpha = 0f),
                                ),
                            ),
                        )
                    }
                    drawPath(path, color = color, style = Stroke(width = 2.dp.toPx()))
                    if (n == 1) drawCircle(color, radius = 4.dp.toPx(), center = pts[0])
                }
            }
        }
        // Label column width plus the canvas start padding, so the labels line up under the plot
        EdgeLabels(labels, leadingPad = 46.dp)
    }
}

/** Horizontal bar chart, single accent color with fading opacity. */
@Composable
fun SupportBarChart(
    rows: List<Pair<String, Double>>,
    color: Color,
    modifier: Modifier = Modifier,
    xLabel: (Double) -> String,
) {
    // The minimum defaults to 0, so the ticks start at zero. A largest value of 37 gives ticks 0
    // through 40.
    val ticks = niceTicks(rows.maxOfOrNull { it.second } ?: 0.0)
    // axisMax is the last tick, or 1 when that is not positive, as with no rows. Bar width is the
    // value's share of axisMax, so 30 fills 75% of the width when axisMax is 40.
    val axisMax = ticks.last().takeIf { it > 0 } ?: 1.0
    val gridCol = Palette.hairline
    Column(modifier = modifier) {
        rows.forEachIndexed { i, (label, v) ->
            Row(
                modifier = Modifier.fillMaxWidth().height(22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Labels over 14 characters become 12 plus an ellipsis, while 13 or 14 characters
                // stay whole. The Ellipsis overflow still trims any label too wide for 84 dp.
                Text(
                    if (label.length > 14) label.take(12) + "…" else label,
                    modifier = Modifier.width(84.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = Type.sans(10.sp, color = Palette.secondary),
                )
                Canvas(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // Every row repeats the gridlines at the same x positions, so stacked rows
                    // read as continuous vertical lines.
                    ticks.forEach { t ->
                        val tx = (t / axisMax) * size.width
                        drawLine(
                            gridCol,
                            Offset(tx.toFloat(), 0f),
                            Offset(tx.toFloat(), size.height),
                            strokeWidth = 0.5.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
                        )
                    }
                    val w = (v / axisMax) * size.width
                    // Opacity falls by 0.04 per row from 0.85, so row 5 is at 0.65, and it stays
                    // at 0.2 from row 17 on. The bar is inset 3 dp at the top and bottom.
                    drawRoundRect(
                        color = color.copy(alpha = max(0.2f, 0.85f - i * 0.04f)),
                        topLeft = Offset(0f, 3.dp.toPx()),
                        size = androidx.compose.ui.geometry.Size(w.toFloat(), size.height - 6.dp.toPx()),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(4.dp.toPx()),
                    )
                }
            }
        }
        // Value axis labels under the bars, one per tick
        Row(Modifier.fillMaxWidth().padding(start = 84.dp, top = 4.dp), verticalAlignment = Alignment.Top) {
            // The 84 dp start padding matches the label width. The spacers put the first label at
            // the left and the last at the right with equal gaps between labels, so middle labels
            // only roughly meet their gridlines when their widths differ.
            ticks.forEachIndexed { i, t ->
                Text(xLabel(t), maxLines = 1, style = Type.sans(10.sp, color = Palette.secondary))
                if (i < ticks.size - 1) Box(Modifier.weight(1f))
            }
        }
    }
}
