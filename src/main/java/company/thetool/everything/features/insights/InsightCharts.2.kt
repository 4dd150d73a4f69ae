package company.thetool.everything.features.insights

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlin.math.abs
import kotlin.math.roundToInt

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
    // Keyed on labels, so a new data set clears any selection left over from the old one.
    var selectedBin by remember(labels) { mutableStateOf<Int?>(null) }
    var chartSize by remember { mutableStateOf(IntSize.Zero) }
    val xCount = labels.size
    val isStacked = kind == ChartKind.StackedBar
    // Stacked bars reach the largest per-bin sum across series; a bin missing from a series counts
    // as 0.
    val rawMaxY = if (isStacked) (0 until xCount).maxOfOrNull { i -> series.sumOf { it.values.getOrElse(i) { 0.0 } } } ?: 0.0
        else series.flatMap { it.values }.maxOrNull() ?: 0.0
    // Stacked bars always start at 0, so only unstacked charts can have a negative minimum.
    val rawMinY = if (isStacked) 0.0 else (series.flatMap { it.values }.minOrNull() ?: 0.0)
    // Round both ends to nice values so the endpoints sit on labeled ticks.
    val axTicks =
        remember(rawMaxY, rawMinY, yFloor) { niceTicks(maxOf(rawMaxY, yFloor ?: 0.0), rawMinY) }
    val padMin = axTicks.first()
    val padMax = axTicks.last()
    // Gutter width is the widest tick label plus a 6dp gap, or 0 when labels are hidden.
    val yLabelW = if (!showYLabels) 0f else with(density) { 6.dp.toPx() } +
        axTicks.maxOf { textMeasurer.measure(formatY(it), labelStyle).size.width }

    // Bar charts label every bin while there are few of them; otherwise use spaced axis ticks.
    val xTickIdx = remember(xCount) {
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

    val isBar = kind == ChartKind.Bar || kind == ChartKind.StackedBar

    // Bars sit in the centre of equal slots; lines run from edge to edge. With 4 bars and w = 400,
    // bin 0 is at yLabelW + 50. A single line point is centred.
    fun xOf(idx: Int): Float {
        if (xCount <= 0) return 0f
        val w = chartSize.width - yLabelW
        return if (isBar) yLabelW + w * ((idx + 0.5f) / xCount)
               else if (xCount <= 1) yLabelW + w / 2f
               else yLabelW + w * (idx / (xCount - 1f))
    }
    // Inverse of xOf. Bars truncate into their slot, lines round to the nearest point, and both
    // clamp to a valid index. A lone line point only reports null left of the gutter.
    fun indexAt(px: Float): Int? {
        if (xCount <= 0) return null
        val w = chartSize.width - yLabelW
        return if (isBar) (((px - yLabelW) / w) * xCount).toInt().coerceIn(0, xCount - 1)
               else if (xCount <= 1) (if (px < yLabelW) null else 0)
               else (((px - yLabelW) / w) * (xCount - 1)).roundToInt().coerceIn(0, xCount - 1)
    }

    Box(modifier = Modifier.fillMaxWidth().height(height).onSizeChanged { chartSize = it }, contentAlignment = Alignment.TopStart) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .pointerInput(xCount, chartSize) {
                    detectTapGestures { offset ->
                        val i = indexAt(offset.x)
                        // A haptic fires only when the index actually changes, not on every tap or
                        // drag event.
                        if (i != selectedBin) { selectedBin = i; Haptic.selection() }
                    }
                }
                .pointerInput(xCount, chartSize) {
                    // A drag selection clears when the finger lifts or the drag is cancelled; a
                    // tap selection stays.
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
            val plotTop = topPad
            val plotBottom = size.height - bottomPad
            // Map value to y inside the padded plot, using the NICE-rounded range so the endpoints are the labeled ticks.
            fun yOf(v: Double): Float {
                // All ticks can be equal, for example when every value is 0; a span of 1 avoids
                // dividing by zero.
                val span = (padMax - padMin).takeIf { it != 0.0 } ?: 1.0
                // Example: ticks 0..100 and a plot from 8 to 180 px put v = 50 at 94 px.
                return plotBottom - ((v - padMin) / span).toFloat() * (plotBottom - plotTop)
            }
            // Grid + Y labels at all nice ticks
            axTicks.forEach { t ->
                drawLine(axisColor, Offset(yLabelW, yOf(t)), Offset(size.width, yOf(t)))
                if (showYLabels) {
                    val m = textMeasurer.measure(formatY(t), labelStyle)
                    drawText(m, topLeft = Offset(yLabelW - m.size.width - 6.dp.toPx(), yOf(t) - m.size.height / 2f))
                }
            }
            if (showAxisY) drawLine(axisColor, Offset(yLabelW, plotTop), Offset(yLabelW, plotBottom))
            yFloor?.let { drawLine(labelColor, Offset(yLabelW, yOf(it)), Offset(size.width, yOf(it))) }

            // Bars (non-selected bins fade while a bin is selected)
            if (isBar) {
                val groupW = (size.width - yLabelW) / xCount
                val barW = groupW * barWidthFraction
                for (bin in 0 until xCount) {
                    // Untracked bins draw no bar.
                    if (bin in untracked) continue
                    val cx = xOf(bin)
                    var base = 0.0
                    series.forEachIndexed { si, s ->
                        val v = s.values.getOrElse(bin) { 0.0 }
                        // A per-bin colour overrides the series colour.
                        val color = colors?.getOrNull(bin) ?: s.color
                        val fill = if (selectedBin != null && bin != selectedBin) color.copy(alpha = fillAlpha) else color
                        if (isStacked) {
                            val top = base + v
                            // Each segment starts where the previous series ended.
                            val y1 = yOf(top); val y2 = yOf(base); base = top
                            drawRect(fill, topLeft = Offset(cx - barW / 2f, y1), size = Size(barW, y2 - y1))
                        } else {
                            // Unstacked series share the bar width side by side.
                            val w = barW / series.size
                            // Bars grow from 0, or from padMin when the range is all positive.
                            // minOf and abs let negative values draw downward.
                            val y1 = yOf(v); val y2 = yOf(padMin.coerceAtLeast(0.0))
                            drawRect(fill, topLeft = Offset(cx - barW / 2f + w * si, minOf(y1, y2)), size = Size(w, abs(y2 - y1)))
                        }
                    }
                }
            } else {
                series.forEach { s ->
                    val line = Path()
                    var started = false
                    for (bin in 0 until xCount) {
                        // An untracked bin breaks the line, so the next point starts a new
                        // segment.
                        if (bin in untracked) { started = false; continue }
                        val p = Offset(xOf(bin), yOf(s.values.getOrElse(bin) { 0.0 }))
                        if (started) line.lineTo(p.x, p.y) else line.moveTo(p.x, p.y)
                        started = true
                    }
                    drawPath(line, s.color, style = Stroke(width = 2.dp.toPx()))
                }
            }

            overlay?.let { o ->
                val line = Path()
                // The overlay is cut to the label count and does not break at untracked bins.
                o.values.take(xCount).forEachIndexed { bin, v ->
                    if (bin == 0) line.moveTo(xOf(bin), yOf(v)) else line.lineTo(xOf(bin), yOf(v))
                }
                drawPath(line, o.color, style = Stroke(width = 2.dp.toPx()))
            }

            selectedBin?.let {
                // The guard keeps an index beyond the current labels from being drawn.
                if (it < xCount) drawLine(labelColor, Offset(xOf(it), plotTop), Offset(xOf(it), plotBottom))
            }

            // X axis labels below the plot
            xTickIdx.forEach { bin ->
                val lm = textMeasurer.measure(labels[bin], labelStyle)
                // The upper bound never drops below the gutter, so coerceIn stays valid when a
                // label is wider than the space.
                val lx = (xOf(bin) - lm.size.width / 2f).coerceIn(yLabelW, (size.width - lm.size.width).coerceAtLeast(yLabelW))
                drawText(lm, topLeft = Offset(lx, plotBottom + 4.dp.toPx()))
            }
        }

        // Selected-bin readout floats above the plot area.
        // Only show when the selected bin is still inside the data range.
        val sel = selectedBin
        // The same guard stops labels[sel] from going out of range.
        if (sel != null && sel < xCount) {
            val rows = series.map { s ->
                Triple(
                    if (series.size > 1 || showSeriesLabels) s.color else null,
                    if (sel in untracked) "not tracked" else formatTooltip(s.values.getOrElse(sel) { 0.0 }),
                    if (showSeriesLabels) s.label else null,
                )
            } + listOfNotNull(overlay?.let { Triple(it.color, it.format(it.values.getOrElse(sel) { 0.0 }), it.name) })
            // The total includes untracked bins and counts missing values as 0.
            val total = series.sumOf { it.values.getOrElse(sel) { 0.0 } }
            var tooltipWidth by remember { mutableStateOf(0) }
            // The tooltip centres on the bin and clamps inside the chart. Its width is 0 until the
            // first measure, so it can shift once.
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
