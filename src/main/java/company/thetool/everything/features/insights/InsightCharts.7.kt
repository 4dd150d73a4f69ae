package company.thetool.everything.features.insights

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlin.math.min

// This file shows part of the InsightCharts top-level declarations. This part holds the pie
// chart widget: it lays out the slices, the legend rows and the total. It uses this member,
// declared in other parts:
// private fun EmptyWidget(j: JsonNode)
@Composable
private fun PieWidget(spec: JsonNode?, cur: String, donut: Boolean, box: Float) {
    val all = spec?.get("points")?.array ?: emptyList()
    // Colors are taken by position in the full list before filtering, so a slice keeps the same
    // color when zero or negative points around it are dropped.
    val colors = all.indices.map { InsightPalette.color(it) }
    val pts = all.mapIndexed { i, p -> Triple(p["label"].text ?: "", p["value"].num, colors[i]) }
        .filter { it.second > 0 }
    val total = pts.sumOf { it.second }
    if (pts.isEmpty()) { EmptyWidget(JsonNode.Null); return }
    val size = min(box, 150f).dp
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(size)) {
                // Scaling by 0.95 keeps the edge inside the canvas.
                val r = this.size.minDimension / 2f * 0.95f
                // Radius of the hole in the middle of a donut
                val hole = if (donut) 0.6f * r else 0f
                // Drawing starts at twelve o'clock.
                var start = -90f
                // Small visual gap between slices: it shrinks each drawn sweep,
                // while `start` still advances by the full sweep.
                val gapDeg = if (pts.size > 1) 1.5f else 0f
                pts.forEach { (_, v, c) ->
                    val sweep = ((v / total) * 360f).toFloat()
                    // A very small share is still drawn at 0.5 degrees so it stays visible.
                    val visSweep = (sweep - gapDeg).coerceAtLeast(0.5f)
                    if (donut) {
                        // A stroke is centred on its path, so the arc rectangle is inset by half
                        // the thickness. With r = 100 and hole = 60, thick = 40 and the path
                        // radius is 80, so the ring spans 60 to 100.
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
            // The legend lists at most the first 8 slices. Any further slices are still drawn.
            pts.take(8).forEach { (label, v, c) ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).background(c, CircleShape))
                    Text(label, modifier = Modifier.weight(1f), maxLines = 1, style = Type.sans(12.sp, color = Palette.secondary))
                    Text(InsightFormat.metric(v, cur), style = Type.sans(12.sp, FontWeight.SemiBold, Palette.ink))
                    // Each share is rounded on its own, so three equal slices show 33% each.
                    Text(if (total > 0) "${Math.round((v / total) * 100)}%" else "0%", modifier = Modifier.width(30.dp), style = Type.sans(10.sp, color = Palette.tertiary))
                }
            }
        }
    }
}
