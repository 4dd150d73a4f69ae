package company.thetool.everything.features.insights

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
    val xLabels = days.map { it.label }
    val series = listOf(
        InsightSeries(
            id = "v",
            name = name,
            color = primary,
            values = days.map { it.value ?: 0.0 },
        ),
    )
    // Gap positions come from null values, which the series already plots as 0.0, so both stay
    // index-aligned with xLabels.
    val gaps = days.indices.filter { days[it].value == null }.toSet()
    val overlay = ChartOverlay(
        target = days.map { it.line },
        color = warning,
        name = lineName,
        format = format,
    )
    CartesianChart(
        xLabels = xLabels,
        series = series,
        kind = ChartKind.Bar,
        chartWidth = width,
        valueFormat = format,
        gapIndices = gaps,
        overlay = overlay,
        trackAlpha = 0.7f,
    )
}

@Composable
fun InsightStageChart(chart: List<Pair<String, Int>>) {
    // An empty list renders nothing at all.
    if (chart.isEmpty()) return
    val primary = InsightPalette.primary
    // Ids come from the list index, so repeated labels still get distinct ids.
    val data = chart.mapIndexed { i, (label, value) ->
        InsightBarDatum(id = i.toString(), category = label, value = value, color = primary)
    }
    InsightBarChart(data = data, height = 58.dp, showValues = false)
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
                // The arc box shrinks by the inset on both sides, e.g. a 100px canvas with inset
                // 15px gives a 70×70 box.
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
                // Out-of-range percents are clamped, so 150 draws a full ring and a negative value
                // draws none.
                val frac = (pct.coerceIn(0.0, 100.0) / 100.0).toFloat()
                // At or below 0.1% no value arc is drawn, leaving only the track.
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
        center?.invoke()
    }
}
