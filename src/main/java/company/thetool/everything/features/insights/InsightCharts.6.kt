package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Radius
import company.thetool.everything.ui.kit.Type

private object InsightPalette {
    @Composable
    fun named(name: String?): Color? = when (name) {
        "blue" -> Color(0xFF0A84FF)
        "green" -> Color(0xFF30D158)
        "orange" -> Color(0xFFFF9F0A)
        "red" -> Color(0xFFFF453A)
        "purple" -> Color(0xFFBF5AF2)
        "yellow" -> Color(0xFFFFD60A)
        "teal" -> Color(0xFF30B0C7)
        "pink" -> Color(0xFFFF375F)
        "gray", "grey" -> Color(0xFF8E8E93)
        else -> null
    }
    @Composable
    fun color(index: Int): Color =
        (index % 6).let {
            when (it) {
                0 -> Color(0xFF0A84FF)
                1 -> Color(0xFF30D158)
                2 -> Color(0xFFFF9F0A)
                3 -> Color(0xFFBF5AF2)
                4 -> Color(0xFF30B0C7)
                else -> Color(0xFFFF453A)
            }
        }
}

@Composable
fun InsightWidgetChart(data: J, viz: String, text: String? = null, height: Dp = 200.dp) {
    @Composable
    fun seriesColor(series: J, index: Int): Color =
        InsightPalette.named(series.get("color").text) ?: InsightPalette.color(index)

    val categories = data.get("categories").array
    val series = data.get("series").array
    // Values without a unit are formatted as plain counts.
    val unit = data.get("unit").text ?: "count"
    // Text, number and progress widgets render before the "empty" flag is checked, so they still
    // draw when the data is marked empty.
    when (viz) {
        "text" -> TextWidget(text)
        "number" -> NumberWidget(data, series.firstOrNull(), unit)
        "progress" -> ProgressWidget(data, series.firstOrNull(), unit)
        else -> if (data.get("empty").bool) {
            EmptyWidget(data)
        } else {
            when (viz) {
                "table" -> TableWidget(categories, series, unit)
                "leaderboard" -> Leaderboard(series.firstOrNull(), unit)
                "pie", "donut" -> PieWidget(series.firstOrNull(), unit, viz == "donut", height)
                "bar_horizontal" -> HorizontalBars(series.firstOrNull(), unit, height)
                else -> {
                    val labels = categories.map { it.get("label").text ?: "" }
                    // Each series gets exactly one value per category label, looked up by
                    // position. Points beyond the label count are dropped.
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
                    // The formatter is keyed on unit so the chart receives the same lambda across
                    // recompositions until the unit changes.
                    val format = remember(unit) { { value: Double -> InsightFormat.metric(value, unit) } }
                    CartesianChart(
                        labels,
                        lines,
                        kind,
                        height,
                        format,
                        fillAlpha = if (viz == "area") 0.45f else 0.25f,
                        stacked = kind == ChartKind.StackedBar
                    )
                }
            }
        }
    }
}

@Composable
private fun HorizontalBars(series: J?, unit: String, height: Dp) {
    val points = series?.get("points")?.array.orEmpty()
    // The scale is floored at 1.0, so an empty or all-zero series never divides by zero. With
    // values 3 and 12 the scale is 12 and the first bar takes a quarter of the width.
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
                // Each bar's width is its share of the space left after the label and value texts.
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

@Composable
private fun PieWidget(series: J?, unit: String, donut: Boolean, height: Dp) {
    ProportionBars(series?.get("points")?.array.orEmpty(), unit, height)
    if (donut) Text("Donut data is shown as ranked proportions when no SVG renderer is configured.", style = Type.sans(10.sp, color = Palette.tertiary))
}
@Composable
private fun NumberWidget(data: J, series: J?, unit: String) {
    // Only the last point is displayed, and it shows 0 when the series has no points.
    val values = series?.get("points")?.array.orEmpty().map { it.get("value").num }
    Text(InsightFormat.metric(values.lastOrNull() ?: 0.0, unit), style = Type.rounded(30.sp, true, -0.4.sp, Palette.labelPrimary))
    data.get("comparison").text?.let { Text(it, style = Type.sans(10.sp, color = Palette.secondary)) }
}
@Composable
private fun ProgressWidget(data: J, series: J?, unit: String) {
    val values = series?.get("points")?.array.orEmpty().map { it.get("value").num }
    val value = values.firstOrNull() ?: 0.0
    // The second point is the goal, and the first point is the current value. A missing goal
    // counts as 1.0.
    val goal = values.getOrNull(1) ?: 1.0
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(InsightFormat.metric(value, unit), style = Type.rounded(24.sp, true, -0.2.sp, Palette.labelPrimary))
        LinearProgressIndicator(
            progress = { (value / maxOf(goal, 1.0)).coerceIn(0.0, 1.0).toFloat() },
            modifier = Modifier.fillMaxWidth(),
            strokeCap = StrokeCap.Round
        )
        Text("Goal ${InsightFormat.metric(goal, unit)}", style = Type.sans(10.sp, color = Palette.tertiary))
    }
}
@Composable
private fun TableWidget(categories: List<J>, series: List<J>, unit: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.small))
            .background(Palette.elevatedSurface)
            .padding(8.dp)
    ) {
        // The row count is the larger of the category count and the longest series. A missing
        // label becomes "Row n", and a missing cell shows 0.
        val count = maxOf(categories.size, series.maxOfOrNull { it.get("points").array.size } ?: 0)
        repeat(count) { index ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(categories.getOrNull(index)?.get("label")?.text ?: "Row ${index + 1}", style = Type.sans(10.sp, color = Palette.tertiary), modifier = Modifier.width(82.dp))
                series.forEach { line -> Text(InsightFormat.metric(line.get("points").array.getOrNull(index)?.get("value")?.num ?: 0.0, unit), style = Type.mono(10.sp, color = Palette.labelPrimary)) }
            }
        }
    }
}
@Composable
private fun Leaderboard(series: J?, unit: String) {
    // Ranks follow the order of the points as given, starting at 1. No sorting happens here.
    val rows = series?.get("points")?.array.orEmpty().mapIndexed { i, n -> Triple(i+1, n.get("label").text ?: "", n.get("value").num) }
    rows.forEach { (rank, label, value) ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(rank.toString(), style = Type.mono(12.sp, color = Palette.secondary), modifier = Modifier.width(18.dp))
            Text(label, style = Type.sans(11.sp), modifier = Modifier.weight(1f))
            Text(InsightFormat.metric(value, unit), style = Type.mono(11.sp))
        }
    }
}
@Composable private fun TextWidget(text: String?) = Text(text ?: "Empty Insight", style = Type.sans(11.sp, color = Palette.secondary))
/**
 * A blank message is treated as absent, so whitespace-only text falls back to "No data".
 */
@Composable private fun EmptyWidget(data: J) = Text(data.get("empty_message").text?.ifBlank { null } ?: "No data", style = Type.sans(10.sp, color = Palette.tertiary))
