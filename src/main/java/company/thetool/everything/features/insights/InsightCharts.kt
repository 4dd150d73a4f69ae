/*
 * Renders the insight screens' charts and data widgets with Jetpack Compose. CartesianChart is the
 * shared engine: it gets y-axis values from niceTicks and x-axis label indices from axisTicks,
 * maps values to pixels, tracks a tapped or dragged bin, and floats an InsightTooltip over that
 * bin. The area, multi-area, bar, daily and stage charts only reshape their inputs into
 * InsightSeries lists for it. InsightWidgetChart reads a data node and dispatches on the viz
 * string to that engine or to the table, leaderboard, pie, horizontal-bar, number, progress, text
 * or empty widgets. Rings and pie slices are drawn straight onto a Canvas.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Radius
import company.thetool.everything.ui.kit.Type
import kotlin.collections.ArrayList
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Picks up to `max` evenly spread indices out of 0 until count.
fun axisTicks(count: Int, max: Int = 5): List<Int> {
    // No bins yields no ticks, so callers can iterate the result without a size check.
    if (count <= 0) return emptyList()
    // With few bins every index is a tick, so max only matters once count exceeds it.
    if (count <= max) return (0 until count).toList()
    // Spacing is chosen so the last tick lands exactly on count - 1; for count 10 and max 5, step
    // is 9 / 4 = 2.25.
    val step = (count - 1).toDouble() / (max - 1)
    // Rounding 0, 2.25, 4.5, 6.75 and 9 gives [0, 2, 5, 7, 9]: the first and last bins are always
    // labelled, with the inner ones spread between them.
    return (0 until max).map { (it * step).roundToInt() }
}

// Round axis values (steps of 1, 2, 2.5, 5 or 10 times a power of ten) covering min(0, minValue)..maxValue.
fun niceTicks(maxValue: Double, minValue: Double = 0.0, desired: Int = 4): List<Double> {
    // The lower bound is clamped to at most zero, so every axis includes the zero baseline that
    // bars grow from.
    val lo = min(0.0, minValue); var hi = maxValue
    // A flat or empty range (for example maxValue 0) is widened to one unit so the step
    // computation below has a positive span to divide.
    if (hi <= lo) hi = lo + 1
    // Raw step is the span split into the desired number of intervals; for a span of 0 to 87 with
    // desired 4 it is 21.75.
    val raw = (hi - lo) / desired.toDouble()
    // Power of ten at or below the raw step, so the raw step lies in [mag, 10 * mag); for 21.75
    // this is 10.
    val mag = 10.0.pow(floor(log10(raw)))
    // The candidates end at 10 * mag, which is always at least raw, so first() always finds one;
    // for raw 21.75 the candidates 10, 20, 25, 50, 100 give 25.
    val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { it * mag }.first { it >= raw }
    // Start and end are snapped outward to multiples of step, so the ticks fully cover lo..hi;
    // with step 25 and hi 87 the end becomes 100.
    var v = floor(lo / step) * step; val end = ceil(hi / step) * step
    // The half-step tolerance keeps the final tick despite floating-point drift from repeated
    // addition; 0 to 87 yields [0, 25, 50, 75, 100], and -30 to 40 yields [-40, -20, 0, 20, 40].
    val out = ArrayList<Double>(); while (v <= end + step / 2) { out.add(v); v += step }
    return out
}

/**
 * Floating readout card for a chart bin: an optional title, then one row per Triple of optional
 * swatch colour, bold main text and optional small trailing text, and an optional bold subtitle
 * under a hairline with a Total caption.
 */
@Composable
fun InsightTooltip(
    title: String,
    rows: List<Triple<Color?, String, String?>>,
    subtitle: String? = null,
    modifier: Modifier = Modifier
) {
    // The same shape is reused for the shadow, the clip and the border so all three follow one
    // outline.
    val shape = ContinuousShape(10.dp)
    Column(
        modifier
            .shadow(8.dp, shape, ambientColor = Color.Black.copy(alpha = 0.08f), spotColor = Color.Black.copy(alpha = 0.08f))
            .clip(shape)
            .background(InsightPalette.white)
            .border(1.dp, Palette.hairline, shape)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // An empty title is skipped rather than drawn as a blank line.
        if (title.isNotEmpty()) Text(title, style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary))
        // The middle element of each Triple is the prominent bold text; CartesianChart puts the
        // formatted value there and the series name in the trailing slot.
        rows.forEach { (sw, name, value) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                if (sw != null) Box(Modifier.size(7.dp).background(sw, CircleShape))
                Text(name, style = Type.sans(13.sp, FontWeight.Bold, Palette.ink))
                if (value != null) Text(value, style = Type.sans(10.sp, color = Palette.secondary), maxLines = 1)
            }
        }
        // The subtitle row is only laid out, with its divider, when a subtitle is supplied.
        if (subtitle != null) {
            Hairline()
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(subtitle, style = Type.sans(13.sp, FontWeight.Bold, Palette.ink))
                Text("Total", style = Type.sans(10.sp, color = Palette.secondary))
            }
        }
    }
}

// Draws a cartesian chart with axis ticks, bars or lines per series, a touch-selected index, and a tooltip.
@Composable
fun CartesianChart(
    labels: List<String>,
    series: List<InsightSeries>,
    kind: ChartKind,
    height: Dp = 200.dp,
    formatY: (Double) -> String = { InsightFormat.count(it) },
    formatTooltip: (Double) -> String = formatY,
    yFloor: Double? = null,
    showAxisY: Boolean = false,
    fillAlpha: Float = 0.3f,
    showTotal: Boolean = false,
    showYLabels: Boolean = true,
    showSeriesLabels: Boolean = true,
    untracked: Set<Int> = emptySet(),
    overlay: ChartOverlay? = null,
    barWidthFraction: Float = 0.6f,
    colors: List<Color>? = null,
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelColor = Palette.secondary
    val axisColor = Palette.hairline
    val labelStyle = Type.sans(11.sp, color = labelColor)
    // Selection is keyed on labels, so a new set of categories clears any previously selected bin.
    var selectedBin by remember(labels) { mutableStateOf<Int?>(null) }
    // Measured pixel size of the chart box, written by onSizeChanged; xOf and indexAt read it, so
    // both return gutter-relative positions only after the first layout.
    var chartSize by remember { mutableStateOf(IntSize.Zero) }
    val xCount = labels.size
    val isStacked = kind == ChartKind.StackedBar
    // Stacked bars need the tallest column sum as the top; for series [3, 5] and [4, 1] the sums
    // are 7 and 6, giving 7, whereas other kinds take the single largest value.
    val rawMaxY = if (isStacked) (0 until xCount).maxOfOrNull { i -> series.sumOf { it.values.getOrElse(i) { 0.0 } } } ?: 0.0
        else series.flatMap { it.values }.maxOrNull() ?: 0.0
    // Stacks always start at zero, while other kinds pass the smallest value so niceTicks can
    // extend the axis below zero.
    val rawMinY = if (isStacked) 0.0 else (series.flatMap { it.values }.minOrNull() ?: 0.0)
    // Round both ends to nice values so the endpoints sit on labeled ticks.
    val axTicks =
        remember(rawMaxY, rawMinY, yFloor) { niceTicks(maxOf(rawMaxY, yFloor ?: 0.0), rawMinY) }
    // The first and last nice ticks, not the raw data extremes, define the plotted range, so the
    // top and bottom grid lines are labelled values.
    val padMin = axTicks.first()
    val padMax = axTicks.last()
    // Left gutter width in pixels: 6dp of spacing plus the widest formatted tick label, or zero
    // when y labels are hidden, so the plot starts right after the labels.
    val yLabelW = if (!showYLabels) 0f else with(density) { 6.dp.toPx() } +
        axTicks.maxOf { textMeasurer.measure(formatY(it), labelStyle).size.width }

    // Bar charts label every bin while there are few of them; otherwise use spaced axis ticks.
    val xTickIdx = remember(xCount) {
        // Bar kinds keep a label on each of up to 8 bins, while line and area kinds always go
        // through axisTicks, which still labels every bin for 5 or fewer.
        when {
            kind == ChartKind.Bar || kind == ChartKind.StackedBar -> {
                if (xCount <= 8) (0 until xCount).toList()
                else axisTicks(xCount)
            }
            else -> axisTicks(xCount)
        }
    }

    // Top/bottom breathing room so tall bars & dots don't clip at the box edges.
    val bottomPad = with(density) { 20.dp.toPx() }
    val topPad = with(density) { 8.dp.toPx() }

    // Bars sit centred inside equal slots, while line and area points span edge to edge; xOf and
    // indexAt both branch on this flag.
    val isBar = kind == ChartKind.Bar || kind == ChartKind.StackedBar

    // For bars with width 300, gutter 40 and 4 bins, each slot is 65px wide and bin 0 is centred
    // at 40 + 32.5 = 72.5; for lines, bin i sits at i / (count - 1) of the plot width, and a
    // single point is centred.
    fun xOf(idx: Int): Float {
        if (xCount <= 0) return 0f
        val w = chartSize.width - yLabelW
        return if (isBar) yLabelW + w * ((idx + 0.5f) / xCount)
               else if (xCount <= 1) yLabelW + w / 2f
               else yLabelW + w * (idx / (xCount - 1f))
    }
    // Inverse of xOf: bars take the slot under the finger (px 150 with the numbers above gives 110
    // / 260 * 4 = 1.69, so bin 1), lines snap to the nearest point, and results are clamped so
    // drags past either edge keep the end bin.
    fun indexAt(px: Float): Int? {
        if (xCount <= 0) return null
        val w = chartSize.width - yLabelW
        return if (isBar) (((px - yLabelW) / w) * xCount).toInt().coerceIn(0, xCount - 1)
               else if (xCount <= 1) (if (px < yLabelW) null else 0)
               else (((px - yLabelW) / w) * (xCount - 1)).roundToInt().coerceIn(0, xCount - 1)
    }

    // The Box hosts both the Canvas and the tooltip composable, so the tooltip's offset is
    // measured in the same coordinates as xOf.
    Box(modifier = Modifier.fillMaxWidth().height(height).onSizeChanged { chartSize = it }, contentAlignment = Alignment.TopStart) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .pointerInput(xCount, chartSize) {
                    // A tap sets the selection and keeps it until another tap or the labels
                    // change; the haptic fires only when the bin actually changes.
                    detectTapGestures { offset ->
                        val i = indexAt(offset.x)
                        if (i != selectedBin) { selectedBin = i; Haptic.selection() }
                    }
                }
                .pointerInput(xCount, chartSize) {
                    // Dragging scrubs across bins and clears the selection when the finger lifts
                    // or the gesture is cancelled, unlike a tap.
                    detectDragGestures(
                        onDragEnd = { selectedBin = null },
                        onDragCancel = { selectedBin = null },
                        onDrag = { change, _ ->
                            val i = indexAt(change.position.x)
                            if (i != selectedBin) { selectedBin = i; Haptic.selection() }
                        },
                    )
                },
        ) {
            // The plot is inset by the top and bottom paddings; the bottom band holds the x
            // labels.
            val plotTop = topPad
            val plotBottom = size.height - bottomPad
            // Map value to y inside the padded plot, using the NICE-rounded range so the endpoints are the labeled ticks.
            fun yOf(v: Double): Float {
                // A zero span is replaced by 1 so the division below never divides by zero.
                val span = (padMax - padMin).takeIf { it != 0.0 } ?: 1.0
                // padMin maps to plotBottom and padMax to plotTop; with ticks 0..100, top 8 and
                // bottom 180, the value 25 lands at 180 - 0.25 * 172 = 137.
                return plotBottom - ((v - padMin) / span).toFloat() * (plotBottom - plotTop)
            }
            // Grid + Y labels at all nice ticks
            axTicks.forEach { t ->
                drawLine(axisColor, Offset(yLabelW, yOf(t)), Offset(size.width, yOf(t)))
                if (showYLabels) {
                    val m = textMeasurer.measure(formatY(t), labelStyle)
                    // Each y label is right-aligned 6dp left of the gutter edge and vertically
                    // centred on its grid line, which the gutter width above reserves room for.
                    drawText(m, topLeft = Offset(yLabelW - m.size.width - 6.dp.toPx(), yOf(t) - m.size.height / 2f))
                }
            }
            // An optional vertical axis line at the gutter edge, spanning only the padded plot
            // area.
            if (showAxisY) drawLine(axisColor, Offset(yLabelW, plotTop), Offset(yLabelW, plotBottom))
            // The reference line uses the darker label colour so it stands out from the grid; its
            // value was already folded into the tick range, so it stays inside the plot.
            yFloor?.let { drawLine(labelColor, Offset(yLabelW, yOf(it)), Offset(size.width, yOf(it))) }

            // Bars (non-selected bins fade while a bin is selected)
            if (isBar) {
                // Each bin gets an equal share of the plot width, and barWidthFraction of that
                // share is filled, leaving the rest as spacing between bars.
                val groupW = (size.width - yLabelW) / xCount
                val barW = groupW * barWidthFraction
                for (bin in 0 until xCount) {
                    // Untracked bins draw no bar at all, leaving an empty slot rather than a
                    // zero-height bar.
                    if (bin in untracked) continue
                    val cx = xOf(bin)
                    var base = 0.0
                    series.forEachIndexed { si, s ->
                        val v = s.values.getOrElse(bin) { 0.0 }
                        // A per-bin colour list overrides the series colour, which lets one series
                        // show each bar in its own colour.
                        val color = colors?.getOrNull(bin) ?: s.color
                        // While any bin is selected, every other bin is drawn at fillAlpha so the
                        // selected column stands out.
                        val fill = if (selectedBin != null && bin != selectedBin) color.copy(alpha = fillAlpha) else color
                        if (isStacked) {
                            // Each series is drawn on top of the running total in base, so
                            // segments stack in series order; values 3 then 4 fill 0..3 and then
                            // 3..7.
                            val top = base + v
                            val y1 = yOf(top); val y2 = yOf(base); base = top
                            drawRect(fill, topLeft = Offset(cx - barW / 2f, y1), size = Size(barW, y2 - y1))
                        } else {
                            // Grouped bars split the bar width evenly, so with two series a 39px
                            // bar becomes two 19.5px bars side by side, offset by series index.
                            val w = barW / series.size
                            // Because the lower tick is never above zero, the baseline resolves to
                            // the zero line; minOf and abs let negative values hang below it with
                            // a positive height.
                            val y1 = yOf(v); val y2 = yOf(padMin.coerceAtLeast(0.0))
                            drawRect(fill, topLeft = Offset(cx - barW / 2f + w * si, minOf(y1, y2)), size = Size(w, abs(y2 - y1)))
                        }
                    }
                }
            } else {
                // Line and area kinds both draw an unfilled 2dp polyline per series; missing
                // values are read as 0.
                series.forEach { s ->
                    val line = Path()
                    var started = false
                    for (bin in 0 until xCount) {
                        // An untracked bin breaks the line: the next tracked point starts a new
                        // subpath with moveTo instead of joining across the gap.
                        if (bin in untracked) { started = false; continue }
                        val p = Offset(xOf(bin), yOf(s.values.getOrElse(bin) { 0.0 }))
                        if (started) line.lineTo(p.x, p.y) else line.moveTo(p.x, p.y)
                        started = true
                    }
                    drawPath(line, s.color, style = Stroke(width = 2.dp.toPx()))
                }
            }

            // The overlay is drawn after the bars and lines so it sits on top; take(xCount) drops
            // values beyond the label count, and it is joined through every bin without gaps.
            overlay?.let { o ->
                val line = Path()
                o.values.take(xCount).forEachIndexed { bin, v ->
                    if (bin == 0) line.moveTo(xOf(bin), yOf(v)) else line.lineTo(xOf(bin), yOf(v))
                }
                drawPath(line, o.color, style = Stroke(width = 2.dp.toPx()))
            }

            selectedBin?.let {
                // The guard skips the vertical marker if the stored index is beyond the current
                // bins.
                if (it < xCount) drawLine(labelColor, Offset(xOf(it), plotTop), Offset(xOf(it), plotBottom))
            }

            // X axis labels below the plot
            xTickIdx.forEach { bin ->
                val lm = textMeasurer.measure(labels[bin], labelStyle)
                // Each label is centred under its bin, then clamped between the gutter and the
                // right edge; the upper bound is kept at least yLabelW so coerceIn never gets an
                // inverted range when a label is wider than the space.
                val lx = (xOf(bin) - lm.size.width / 2f).coerceIn(yLabelW, (size.width - lm.size.width).coerceAtLeast(yLabelW))
                drawText(lm, topLeft = Offset(lx, plotBottom + 4.dp.toPx()))
            }
        }

        // Selected-bin readout floats above the plot area.
        // Only show when the selected bin is still inside the data range.
        val sel = selectedBin
        // The tooltip is only composed while a valid bin is selected, so it vanishes when the
        // selection clears.
        if (sel != null && sel < xCount) {
            // Swatches appear when there are several series or series labels are on; an untracked
            // bin shows the text not tracked instead of a value; the overlay adds its own row
            // after the series rows.
            val rows = series.map { s ->
                Triple(
                    if (series.size > 1 || showSeriesLabels) s.color else null,
                    if (sel in untracked) "not tracked" else formatTooltip(s.values.getOrElse(sel) { 0.0 }),
                    if (showSeriesLabels) s.label else null,
                )
            } + listOfNotNull(overlay?.let { Triple(it.color, it.format(it.values.getOrElse(sel) { 0.0 }), it.name) })
            // The total sums every series at the selected bin, with missing values counted as
            // zero, and is only shown for multi-series charts with showTotal.
            val total = series.sumOf { it.values.getOrElse(sel) { 0.0 } }
            // Holds the tooltip's measured width; it is 0 on the first frame and then updated by
            // onSizeChanged, which recomposes with the real width.
            var tooltipWidth by remember { mutableStateOf(0) }
            // Centres the tooltip over the bin, then clamps it into the chart width;
            // coerceAtLeast(0f) keeps the range valid when the tooltip is wider than the chart.
            val cx = (xOf(sel) - tooltipWidth / 2).coerceIn(0f, (chartSize.width - tooltipWidth).toFloat().coerceAtLeast(0f))
            val title = labels[sel]
            val subtitle = if (showTotal && series.size > 1) formatTooltip(total) else null
            InsightTooltip(
                title,
                rows,
                subtitle,
                Modifier.offset { IntOffset(cx.roundToInt(), 0) }.widthIn(max = 220.dp).onSizeChanged { tooltipWidth = it.width },
            )
        }
    }
}

/** Bars with a rounded top (flat bottom). */
private fun DrawScope.drawTopRounded(color: Color, r: Rect, radius: Float) {
    // Only the two top corners are rounded; the bottom corners stay square so the bar sits flat on
    // its baseline.
    val path = Path().apply {
        addRoundRect(RoundRect(r, topLeft = CornerRadius(radius), topRight = CornerRadius(radius), bottomRight = CornerRadius.Zero, bottomLeft = CornerRadius.Zero))
    }
    drawPath(path, color)
}

/**
 * Monotone cubic interpolation — a smooth curve that never overshoots between points (no dips
 * below the data). Tangents follow Fritsch–Carlson so flat/peak points stay flat.
 */
fun monotonePath(p: List<Offset>): Path {
    val path = Path()
    // Zero points give an empty path, one point only a moveTo, and two points a straight segment;
    // the curve fitting below needs at least three points.
    if (p.isEmpty()) return path
    path.moveTo(p[0].x, p[0].y)
    if (p.size == 1) return path
    if (p.size == 2) { path.lineTo(p[1].x, p[1].y); return path }
    val n = p.size - 1
    val dx = FloatArray(n) { p[it + 1].x - p[it].x }
    // Secant slope of each segment; a zero-width segment gets slope 0 instead of dividing by zero.
    val dy = FloatArray(n) { if (dx[it] != 0f) (p[it + 1].y - p[it].y) / dx[it] else 0f }
    val m = FloatArray(p.size)
    // End tangents copy their single neighbouring secant, since they have only one side.
    m[0] = dy[0]; m[n] = dy[n - 1]
    // Interior tangents average the two neighbouring secants, but are forced to 0 where the
    // secants change sign or one is flat, so peaks and valleys become horizontal.
    for (i in 1 until n) m[i] = if (dy[i - 1] * dy[i] <= 0f) 0f else (dy[i - 1] + dy[i]) / 2
    for (i in 0 until n) {
        // A flat segment zeroes both of its end tangents so the curve cannot bulge above or below
        // it.
        if (dy[i] == 0f) { m[i] = 0f; m[i + 1] = 0f; continue }
        // a and b compare each end tangent with the segment's secant; the pass runs left to right,
        // so a tangent shrunk here is the value the next segment reads.
        val a = m[i] / dy[i]; val b = m[i + 1] / dy[i]
        val s = a * a + b * b
        // When the ratios fall outside the circle of radius 3, both are scaled back onto it; a = b
        // = 3 gives s = 18 and t = 0.707, so each ratio becomes about 2.12.
        if (s > 9f) { val t = 3f / sqrt(s); m[i] = t * a * dy[i]; m[i + 1] = t * b * dy[i] }
    }
    for (i in 0 until n) {
        // Converts each Hermite segment to a cubic Bezier by placing control points one third of
        // the segment width along each tangent; from (0, 0) to (30, 30) with tangent 1, the first
        // control point is (10, 10).
        val seg = dx[i] / 3f
        val c1x = p[i].x + seg; val c1y = p[i].y + m[i] * seg
        val c2x = p[i + 1].x - seg; val c2y = p[i + 1].y - m[i + 1] * seg
        path.cubicTo(c1x, c1y, c2x, c2y, p[i + 1].x, p[i + 1].y)
    }
    return path
}

/** Area chart for a single series of points. */
@Composable
fun InsightAreaChart(
    points: List<InsightPoint>,
    color: Color = InsightPalette.primary,
    height: Dp = 200.dp,
    valueFormat: (Double) -> String = InsightFormat::count,
    seriesName: String? = null,
    referenceValue: Double? = null,
    axisFormat: ((Double) -> String)? = null,
    showGrid: Boolean = false,
) {
    // A single series with id s; its label is empty when no name is given, and series labels are
    // then hidden in the tooltip.
    CartesianChart(
        labels = points.map { it.label },
        series = listOf(InsightSeries("s", seriesName ?: "", color, points.map { it.value })),
        kind = ChartKind.Area,
        height = height,
        formatY = axisFormat ?: valueFormat,
        formatTooltip = valueFormat,
        yFloor = referenceValue,
        showAxisY = showGrid,
        showSeriesLabels = seriesName != null,
    )
}

/** Multi-series area chart. */
@Composable
fun InsightMultiAreaChart(
    labels: List<String>,
    series: List<InsightSeries>,
    height: Dp = 220.dp,
    valueFormat: (Double) -> String = InsightFormat::count,
    showGrid: Boolean = false,
) {
    // Several area series share one axis; the y-axis labels and the tooltip values both use
    // valueFormat.
    CartesianChart(
        labels = labels,
        series = series,
        kind = ChartKind.Area,
        height = height,
        formatY = valueFormat,
        fillAlpha = 0.22f,
        showAxisY = showGrid,
    )
}

/** Vertical bar chart — one bar per datum, each in its own color. */
@Composable
fun InsightBarChart(
    bars: List<InsightBarDatum>,
    height: Dp = 180.dp,
    barWidthFraction: Float = 0.6f,
    valueFormat: (Double) -> String = InsightFormat::count,
    showGrid: Boolean = true,
) {
    // The single series takes the first bar's colour, but the colors list gives every bar its own;
    // showGrid here switches the y labels, not the axis line.
    CartesianChart(
        labels = bars.map { it.label },
        series = listOf(
            InsightSeries(
                "v", "",
                bars.firstOrNull()?.color ?: InsightPalette.primary,
                bars.map { it.value },
            )
        ),
        kind = ChartKind.Bar,
        height = height,
        formatY = valueFormat,
        showYLabels = showGrid,
        showSeriesLabels = false,
        barWidthFraction = barWidthFraction,
        colors = bars.map { it.color },
    )
}

/**
 * Compact daily bar chart built on the shared [CartesianChart].
 *
 * [days] holds one entry per day: a `null` value marks a gap (drawn as zero and listed as a gap
 * index), and each day's `line` value feeds the goal-line overlay. Series labels and colours are
 * taken as parameters so the same composable can serve different metrics.
 */
@Composable
fun InsightDailyBarChart(
    days: List<InsightDay>,
    name: String,
    lineName: String,
    primary: Color = InsightPalette.primary,
    warning: Color = InsightPalette.warning,
    width: Dp = 220.dp,
    format: (Double) -> String = { InsightFormat.count(it) },
) {
    // Null values are charted as 0 so the series keeps one value per label, aligned with the
    // labels and the overlay.
    val xLabels = days.map { it.label }
    val series = listOf(
        InsightSeries(
            id = "v",
            label = name,
            color = primary,
            values = days.map { it.value ?: 0.0 },
        ),
    )
    // Indices of null days become untracked bins, which CartesianChart leaves empty and labels not
    // tracked in the tooltip.
    val gaps = days.indices.filter { days[it].value == null }.toSet()
    // One goal value per day, drawn as a line over the bars and listed as a separate tooltip row.
    val overlay = ChartOverlay(
        values = days.map { it.line },
        color = warning,
        name = lineName,
        format = format,
    )
    CartesianChart(
        labels = xLabels,
        series = series,
        kind = ChartKind.Bar,
        height = width,
        formatY = format,
        untracked = gaps,
        overlay = overlay,
    )
}

@Composable
fun InsightStageChart(chart: List<Pair<String, Int>>) {
    // Draws nothing for an empty list.
    if (chart.isEmpty()) return
    val primary = InsightPalette.primary
    // Ids are the list positions, and every bar takes the primary colour.
    val data = chart.mapIndexed { i, (label, value) ->
        InsightBarDatum(id = i.toString(), label = label, value = value.toDouble(), color = primary)
    }
    // A short strip with y labels hidden.
    InsightBarChart(bars = data, height = 58.dp, showGrid = false)
}

/**
 * Concentric activity rings drawn with a single [Canvas] — [rings] are
 * `(percent 0..100, color)` pairs, outermost ring first.
 * [trackAlpha] tunes how strong the dim "track" behind each ring is and [gap] sets the spacing
 * between concentric rings; the optional [center] content is layered in a centered [Box], so a
 * center label sits on top of the rings. A single-ring call is a plain progress ring.
 */
@Composable
fun InsightRings(
    rings: List<Pair<Double, Color>>,
    diameter: Dp = 92.dp,
    strokeWidth: Dp = 8.dp,
    gap: Dp = 3.dp,
    trackAlpha: Float = 0.7f,
    center: @Composable (() -> Unit)? = null,
) {
    // One dim full-circle track per ring + the value arc over it.
    val trackColor = InsightPalette.muted.copy(alpha = trackAlpha)
    Box(modifier = Modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(diameter)) {
            val sw = strokeWidth.toPx()
            val gapPx = gap.toPx()
            rings.forEachIndexed { i, (pct, color) ->
                val inset = i * (sw + gapPx) + sw / 2f
                val arcSize = Size(size.width - 2 * inset, size.height - 2 * inset)
                val topLeft = Offset(inset, inset)
                // Track (full circle) behind the value arc.
                drawArc(
                    color = trackColor,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = sw),
                )
                // Percentages are clamped to 0..100 before becoming a fraction, so overshooting
                // values draw a full ring and negative ones draw none.
                val frac = (pct.coerceIn(0.0, 100.0) / 100.0).toFloat()
                // Near-zero fractions draw no arc, leaving only the track.
                if (frac > 0.001f) {
                    // Round caps only between 4% and 96%; very short or near-full arcs use butt caps.
                    val cap = if (frac in 0.04f..0.96f) StrokeCap.Round else StrokeCap.Butt
                    drawArc(
                        color = color,
                        startAngle = -90f,
                        sweepAngle = 360f * frac,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = sw, cap = cap),
                    )
                }
            }
        }
        // Composed after the Canvas inside the centred Box, so the centre content draws over the
        // rings.
        center?.invoke()
    }
}

/**
 * Routes one widget's data by viz: text, number and progress render even when data is marked
 * empty, while every other kind shows the empty state first when the empty flag is set.
 */
@Composable
fun InsightWidgetChart(data: J, viz: String, text: String? = null, height: Dp = 200.dp) {
    // The series' named colour wins when it resolves; otherwise the palette colour for that index
    // is used. InsightSeriesLegend resolves colours the same way, so legend swatches match the
    // lines.
    @Composable
    fun seriesColor(series: J, index: Int): Color =
        InsightPalette.named(series.get("color").text) ?: InsightPalette.color(index)

    val categories = data.get("categories").array
    val series = data.get("series").array
    val unit = data.get("unit").text ?: "count"
    // Each branch reads only the first series where it shows a single list of points.
    when (viz) {
        "text" -> TextWidget(text)
        "number" -> NumberWidget(data, series.firstOrNull(), unit)
        "progress" -> ProgressWidget(data, series.firstOrNull(), unit)
        else -> if (data.get("empty").bool) {
            EmptyWidget(data)
        } else {
            // Unknown viz strings fall through to the cartesian branch instead of failing.
            when (viz) {
                "table" -> TableWidget(categories, series, unit)
                "leaderboard" -> Leaderboard(series.firstOrNull(), unit)
                "pie", "donut" -> PieWidget(series.firstOrNull(), unit, viz == "donut", height.value)
                "bar_horizontal" -> HorizontalBars(series.firstOrNull(), unit, height)
                else -> {
                    val labels = categories.map { it.get("label").text ?: "" }
                    // Each series is read at every category index, so point i of each series is
                    // paired with category label i.
                    val lines = series.mapIndexed { index, line ->
                        InsightSeries(
                            index.toString(),
                            line.get("label").text ?: "",
                            seriesColor(line, index),
                            labels.indices.map { line.get("points").get(it).get("value").num }
                        )
                    }
                    // Any other visualisation is drawn as a cartesian chart, area by default.
                    val kind = when (viz) {
                        "line" -> ChartKind.Line
                        "bar" -> ChartKind.Bar
                        "stacked_bar" -> ChartKind.StackedBar
                        else -> ChartKind.Area
                    }
                    // Remembered per unit, so the same formatter lambda is handed to
                    // CartesianChart across recompositions until the unit changes.
                    val format = remember(unit) { { value: Double -> InsightFormat.metric(value, unit) } }
                    CartesianChart(
                        labels,
                        lines,
                        kind,
                        height,
                        format,
                        fillAlpha = if (viz == "area") 0.45f else 0.25f,
                    )
                }
            }
        }
    }
}

/**
 * Labelled horizontal bars, each scaled against the largest value; bars are coloured by their
 * position in the list.
 */
@Composable
private fun HorizontalBars(series: J?, unit: String, height: Dp) {
    val points = series?.get("points")?.array.orEmpty()
    // The maximum is at least 1 so the width division never divides by zero; values 40 and 10 give
    // widths of 100% and 25%, while a lone 0.5 fills half the track.
    val max = maxOf(points.maxOfOrNull { it.get("value").num } ?: 1.0, 1.0)
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = height),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        points.forEachIndexed { index, point ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    point.get("label").text ?: "",
                    modifier = Modifier.width(96.dp),
                    maxLines = 1,
                    style = Type.sans(11.sp, color = Palette.secondary)
                )
                // BoxWithConstraints exposes the space left after the fixed 96dp label column, and
                // the bar width is a fraction of that.
                BoxWithConstraints(Modifier.weight(1f).height(16.dp)) {
                    Box(
                        Modifier
                            .width(maxWidth * (point.get("value").num / max).toFloat())
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(4.dp))
                            .background(InsightPalette.color(index))
                    )
                }
                Text(InsightFormat.metric(point.get("value").num, unit), style = Type.sans(10.sp, color = Palette.secondary))
            }
        }
    }
}

// This file shows part of the InsightCharts top-level declarations. This part holds the pie
// chart widget: it lays out the slices, the legend rows and the total. It uses this member,
// declared in other parts:
// private fun EmptyWidget(j: JsonNode)
@Composable
private fun PieWidget(spec: JsonNode?, cur: String, donut: Boolean, box: Float) {
    // A missing spec or points list yields no slices and so the empty state below.
    val all = spec?.get("points")?.array ?: emptyList()
    // Colours are assigned by position before filtering, so for values [5, 0, 3] the slices keep
    // palette colours 0 and 2.
    val colors = all.indices.map { InsightPalette.color(it) }
    val pts = all.mapIndexed { i, p -> Triple(p["label"].text ?: "", p["value"].num, colors[i]) }
        .filter { it.second > 0 }
    val total = pts.sumOf { it.second }
    // With no positive value there is nothing to divide by, so the empty widget is shown instead
    // of a pie.
    if (pts.isEmpty()) { EmptyWidget(JsonNode.Null); return }
    // The pie is capped at 150dp, even when the caller's height is larger.
    val size = min(box, 150f).dp
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(size)) {
                // The radius leaves a 5% margin inside the canvas.
                val r = this.size.minDimension / 2f * 0.95f
                // Radius of the hole in the middle of a donut
                val hole = if (donut) 0.6f * r else 0f
                var start = -90f
                // Small visual gap between slices: it shrinks each drawn sweep,
                // while `start` still advances by the full sweep.
                val gapDeg = if (pts.size > 1) 1.5f else 0f
                pts.forEach { (_, v, c) ->
                    val sweep = ((v / total) * 360f).toFloat()
                    // Tiny slices keep at least a 0.5 degree arc, so they stay visible even after
                    // the gap is subtracted.
                    val visSweep = (sweep - gapDeg).coerceAtLeast(0.5f)
                    if (donut) {
                        // The ring is drawn as a stroke centred halfway between hole and edge;
                        // with r 100 the hole is 60, the thickness 40 and the stroke radius 80, so
                        // it covers 60 to 100.
                        val thick = r - hole
                        drawArc(
                            color = c,
                            startAngle = start + gapDeg / 2f,
                            sweepAngle = visSweep,
                            useCenter = false,
                            topLeft = Offset(center.x - r + thick / 2f, center.y - r + thick / 2f),
                            size = Size((r - thick / 2f) * 2f, (r - thick / 2f) * 2f),
                            style = Stroke(width = thick),
                        )
                    } else {
                        drawArc(
                            color = c, startAngle = start + gapDeg / 2f, sweepAngle = visSweep, useCenter = true,
                            topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2f, r * 2f),
                        )
                    }
                    // Advancing by the full sweep, not the visible one, keeps the slices evenly
                    // spaced and ending back at -90 degrees.
                    start += sweep
                }
            }
            if (donut) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(InsightFormat.metric(total, cur), style = Type.sans(16.sp, FontWeight.SemiBold, Palette.ink))
                    Text("Total", style = Type.sans(10.sp, color = Palette.secondary))
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The legend lists at most the first 8 slices, though the pie draws all of them.
            pts.take(8).forEach { (label, v, c) ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).background(c, CircleShape))
                    Text(label, modifier = Modifier.weight(1f), maxLines = 1, style = Type.sans(12.sp, color = Palette.secondary))
                    Text(InsightFormat.metric(v, cur), style = Type.sans(12.sp, FontWeight.SemiBold, Palette.ink))
                    // Shares are rounded to whole percent per slice, so the listed shares may not
                    // add up to exactly 100.
                    Text(if (total > 0) "${Math.round((v / total) * 100)}%" else "0%", modifier = Modifier.width(30.dp), style = Type.sans(10.sp, color = Palette.tertiary))
                }
            }
        }
    }
}

/**
 * Big headline total with an optional change badge, a label and period line, and the previous
 * total when present.
 */
@Composable
private fun NumberWidget(result: J, payload: J?, unit: String) {
    val direction = payload?.get("direction")?.text
    // This flag is passed to InsightChange with the change percentage.
    val lowerIsBetter = direction == "lower_is_better"
    Column(
        Modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            Text(
                text = InsightFormat.metric(result.get("total").num, unit),
                style = Type.sans(34.sp, FontWeight.SemiBold, Palette.ink),
            )
            // The badge is only shown when a change_pct value is present.
            result.get("change_pct").double?.let { InsightChange(it, lowerIsBetter) }
        }
        val label = payload?.get("label")?.text ?: "Metric"
        val period = result.get("range").get("label").text
        Text("$label · ${period ?: ""}", style = Type.sans(12.sp, color = Palette.secondary))
        // The previous-period line is omitted entirely when no previous_total value is present.
        result.get("previous_total").double?.let {
            Text("Previous period: ${InsightFormat.metric(it, unit)}", style = Type.sans(11.sp, color = Palette.tertiary))
        }
    }
}

/**
 * Total shown against a target, with a bar and a percent line; a non-positive target reads as no
 * target and 0%.
 */
@Composable
private fun ProgressWidget(result: J, payload: J?, unit: String) {
    val target = result.get("target").num
    // Percentage of the target reached, rounded and capped at 100
    val percent = if (target > 0) minOf(100.0, Math.round(result.get("total").num / target * 100).toDouble()) else 0.0
    Column(
        Modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(InsightFormat.metric(result.get("total").num, unit), style = Type.sans(28.sp, FontWeight.SemiBold, Palette.ink))
            Spacer(Modifier.weight(1f))
            Text(
                "of ${if (target > 0) InsightFormat.metric(target, unit) else "no target"}",
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        }
        // The bar receives a 0..1 fraction; total 45 of target 60 gives 75% and 0.75, while 90 of
        // 60 is capped at 100% and 1.0.
        InsightBar(percent / 100, InsightPalette.color(0), 1.0, 8.dp)
        val label = payload?.get("label")?.text ?: "Metric"
        val period = result.get("range").get("label").text
        Text("${percent.toInt()}% · $label · ${period ?: ""}", style = Type.sans(12.sp, color = Palette.secondary))
    }
}

// -------------------------------------- table --------------------------------------

@Composable
private fun TableWidget(labels: List<J>, series: List<J>, unit: String) {
    // The header's leading weighted spacer matches the weighted label cell in each data row, and
    // both use the same 64dp minimum, end-aligned value columns, so the headers line up over the
    // values.
    Column {
        // Header row.
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.weight(1f))
            series.forEach { s ->
                Text(
                    s.get("label").text ?: "",
                    modifier = Modifier.widthIn(min = 64.dp),
                    textAlign = TextAlign.End,
                    style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary),
                )
            }
        }
        // Data rows: one per label, one value column per series.
        labels.forEachIndexed { i, row ->
            Hairline()
            Row(Modifier.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(row.get("label").text ?: "", modifier = Modifier.weight(1f), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
                // Row i reads point i of every series, so each series' points must follow the
                // category order; a series' own unit overrides the shared one.
                series.forEach { s ->
                    val value = s.get("points").get(i).get("value").num
                    Text(
                        InsightFormat.metric(value, s.get("unit").text ?: unit),
                        modifier = Modifier.widthIn(min = 64.dp),
                        textAlign = TextAlign.End,
                        style = Type.sans(13.sp, color = Palette.ink),
                    )
                }
            }
        }
    }
}

// The Leaderboard chart: a column of bars, one per point (at most twelve),
// each sized by its value against the largest value.
@Composable
private fun Leaderboard(spec: J?, unit: String) {
    val points = spec?.get("points")?.array.orEmpty()
    // The maximum is at least 1, so bars always have a positive divisor, and values below 1 never
    // fill the whole row.
    val max = (points.maxOfOrNull { it.get("value").num } ?: 1.0).coerceAtLeast(1.0)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only the top 12 entries are shown, ranked in the given order.
        points.take(12).forEachIndexed { i, p ->
            val color = InsightPalette.color(i).copy(alpha = 0.25f)
            // The fraction is clamped to 0..1 so a negative value draws no bar and none overflows
            // the row.
            val frac = (p.get("value").num / max).toFloat().coerceIn(0f, 1f)
            Box(modifier = Modifier.fillMaxWidth()) {
                // matchParentSize makes the bar layer take the height of the text row drawn over
                // it, so the bar sits behind the text.
                BoxWithConstraints(modifier = Modifier.matchParentSize()) {
                    Box(
                        modifier = Modifier
                            .width(maxWidth * frac)
                            .height(maxHeight)
                            .clip(ContinuousShape(6.dp))
                            .background(color),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "${i + 1}",
                        style = Type.sans(10.sp, color = Palette.secondary),
                        modifier = Modifier.width(16.dp),
                    )
                    Text(
                        p.get("label").text.orEmpty(),
                        style = Type.sans(12.sp, weight = FontWeight.Medium, color = Palette.ink),
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    // A unit on the spec takes precedence over the unit passed in.
                    Text(
                        InsightFormat.metric(p.get("value").num, spec?.get("unit")?.text ?: unit),
                        style = Type.sans(12.sp, weight = FontWeight.SemiBold, color = Palette.ink),
                    )
                }
            }
        }
    }
}

/**
 * A readable text block. The text is split into paragraphs at blank lines; blank paragraphs are
 * dropped and each remaining one is shown as its own text.
 */
@Composable
private fun TextWidget(text: String?) {
    // Paragraphs are separated by a blank line.
    val blocks = (text ?: "").split("\n\n").filter { it.isNotBlank() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A placeholder line appears when the text is null or every paragraph is blank.
        if (blocks.isEmpty()) Text(
            "Nothing written here yet.",
            style = Type.sans(14.sp, color = Palette.tertiary),
        )
        blocks.forEach { block ->
            Text(
                block,
                style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.9f)),
            )
        }
    }
}

/**
 * Empty state with a fixed headline and a note taken from the first entry of notes, with a default
 * sentence when none is present.
 */
@Composable
private fun EmptyWidget(j: JsonNode) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
    ) {
        Text("Nothing to show yet", style = Type.sans(14.sp, color = Palette.secondary))
        val note = j.get("notes").get(0).text
            ?: "No activity matched this metric over the selected range."
        Text(
            note,
            textAlign = TextAlign.Center,
            style = Type.sans(11.sp, color = Palette.tertiary),
        )
    }
}

// --- Legend wrapping rows for multi-series charts. ---
@Composable
fun InsightSeriesLegend(data: JsonNode) {
    val series = data.get("series").array
    // Single-series charts get no legend.
    if (series.size < 2) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        series.forEachIndexed { i, s ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Swatch colour resolution matches seriesColor in InsightWidgetChart, and each
                // entry shows the series total in that series' unit.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .background(InsightPalette.named(s.get("color").text) ?: InsightPalette.color(i), CircleShape),
                )
                Text(s.get("label").text ?: "", style = Type.sans(11.sp, color = Palette.secondary))
                Text(
                    InsightFormat.metric(s.get("total").num, s.get("unit").text),
                    style = Type.sans(11.sp, FontWeight.SemiBold, Palette.ink),
                )
            }
        }
    }
}
