/*
 * Draws a fixed placeholder card out of grey shapes, with no inputs and no state, so it looks the
 * same on every composition. A single column holds three parts with 12 dp gaps: a right-aligned
 * header of a bar and a small capsule, a line chart on a canvas, and a row of four pill chips. The
 * card shape is clipped, filled and bordered with the same 22 dp ContinuousShape so the background
 * and outline match.
 */
package company.thetool.everything.features.calls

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
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.capsule

internal val CallsOverviewSkeleton: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .padding(horizontal = Metrics.gutter)
            .fillMaxWidth()
            .clip(ContinuousShape(22.dp))
            .background(Palette.card)
            .border(1.dp, Palette.cardBorder, ContinuousShape(22.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SkelLine(80.dp, 12f)
            Spacer(Modifier.width(6.dp))
            Box(Modifier
                .size(32.dp, 20.dp)
                .background(Palette.skeleton, capsule))
        }
        // Colors are read outside the Canvas block so the draw lambda only uses plain captured
        // values.
        val line = Palette.skeleton
        val rule = Palette.hairline
        Canvas(Modifier
            .fillMaxWidth()
            .height(170.dp)) {
            // Each value is a fraction of the canvas height measured from the top, so smaller
            // numbers draw higher points.
            val ys = listOf(0.70f, 0.55f, 0.62f, 0.38f, 0.45f, 0.25f, 0.40f, 0.30f, 0.50f)
            // Points are spread evenly across the width: with 9 values x = width * i / 8, so i = 4
            // lands at half width and i = 8 at the right edge.
            val pts = ys.mapIndexed { i, v -> Offset(size.width * i / (ys.size - 1), size.height * v) }
            val path = smoothPath(pts)
            // The fill copies the curve and runs from its last point (the right edge) down to the
            // bottom corners, then closes back to the first point. This encloses the area under
            // the line.
            val fill = Path().apply { addPath(path); lineTo(size.width, size.height); lineTo(0f, size.height); close() }
            // The gradient fades from the line color at the top to fully transparent at the
            // bottom.
            drawPath(fill, Brush.verticalGradient(listOf(line, line.copy(alpha = 0f))))
            drawPath(path, line, style = Stroke(width = 2.dp.toPx()))
            // Draws the baseline along the bottom edge with a width of 1 px, not 1 dp.
            drawLine(rule, Offset(0f, size.height), Offset(size.width, size.height), 1f)
        }
        Row(Modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // Each number is the dp width of the second bar in one pill. Only the first pill gets
            // Palette.oat; the others use Palette.ground.
            listOf(44, 56, 50, 40).forEachIndexed { i, w ->
                Row(
                    Modifier.height(36.dp)
                        .clip(capsule)
                        .background(if (i == 0) Palette.oat else Palette.ground)
                        .border(1.dp, Palette.hairline, capsule)
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    SkelLine(18.dp, 12f)
                    SkelLine(w.dp, 11f)
                }
            }
        }
    }
}
