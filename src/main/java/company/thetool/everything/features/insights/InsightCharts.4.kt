package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/** Bars with a rounded top (flat bottom). */
private fun DrawScope.drawTopRounded(color: Color, r: Rect, radius: Float) {
    val path = Path().apply {
        // Bottom corners stay square so the bar sits flush on the baseline.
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
    if (p.isEmpty()) return path
    path.moveTo(p[0].x, p[0].y)
    if (p.size == 1) return path
    if (p.size == 2) { path.lineTo(p[1].x, p[1].y); return path }
    val n = p.size - 1
    val dx = FloatArray(n) { p[it + 1].x - p[it].x }
    // Points sharing an x get slope 0 instead of dividing by zero.
    val dy = FloatArray(n) { if (dx[it] != 0f) (p[it + 1].y - p[it].y) / dx[it] else 0f }
    val m = FloatArray(p.size)
    m[0] = dy[0]; m[n] = dy[n - 1]
    // A sign change or zero slope marks a local peak or valley, so its tangent is zero and the
    // curve stays flat there.
    for (i in 1 until n) m[i] = if (dy[i - 1] * dy[i] <= 0f) 0f else (dy[i - 1] + dy[i]) / 2
    for (i in 0 until n) {
        // On a flat segment both end tangents are forced to zero, which keeps the curve from
        // bulging off the line.
        if (dy[i] == 0f) { m[i] = 0f; m[i + 1] = 0f; continue }
        val a = m[i] / dy[i]; val b = m[i + 1] / dy[i]
        val s = a * a + b * b
        // Fritsch–Carlson limit: when (a, b) falls outside the radius-3 circle, both tangents are
        // scaled back onto it. For example, a = b = 3 gives s = 18 and t ≈ 0.707, so each tangent
        // becomes about 2.12·dy, and the segment cannot overshoot.
        if (s > 9f) { val t = 3f / sqrt(s); m[i] = t * a * dy[i]; m[i + 1] = t * b * dy[i] }
    }
    for (i in 0 until n) {
        // Hermite-to-Bézier conversion puts the control points one third of the segment width in,
        // offset along each end tangent.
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
    CartesianChart(
        labels = points.map { it.label },
        series = listOf(InsightSeries("s", seriesName ?: "", color, points.map { it.value })),
        kind = ChartKind.Area,
        height = height,
        valueFormat = axisFormat ?: valueFormat,
        tapValueFormat = valueFormat,
        referenceValue = referenceValue,
        showGrid = showGrid,
        showLegend = seriesName != null,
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
    CartesianChart(
        labels = labels,
        series = series,
        kind = ChartKind.Area,
        height = height,
        valueFormat = valueFormat,
        areaFillAlpha = 0.22f,
        showPoints = showGrid,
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
    CartesianChart(
        labels = bars.map { it.label },
        series = listOf(
            InsightSeries(
                "v", "",
                bars.firstOrNull()?.color?.copy(alpha = barWidthFraction) ?: InsightPalette.primary,
                bars.map { it.value },
            )
        ),
        kind = ChartKind.Bar,
        height = height,
        valueFormat = valueFormat,
        showValues = showGrid,
        showLegend = false,
        barColors = bars.map { it.color.copy(alpha = barWidthFraction) },
    )
}
