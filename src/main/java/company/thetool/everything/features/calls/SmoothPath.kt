package company.thetool.everything.features.calls

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/** A curve through [points] in order: each segment bends through the midpoints of its neighbours. */
fun smoothPath(points: List<Offset>): Path = Path().apply {
    if (points.isEmpty()) return@apply
    moveTo(points[0].x, points[0].y)
    for (i in 1 until points.size) {
        val a = points[i - 1]
        val b = points[i]
        val midX = (a.x + b.x) / 2
        cubicTo(midX, a.y, midX, b.y, b.x, b.y)
    }
}
