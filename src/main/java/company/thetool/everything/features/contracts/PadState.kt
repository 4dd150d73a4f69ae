/*
 * Holds the ink for one signature pad (finished strokes, the stroke being drawn, the pad's pixel
 * size and pen width) and turns it into a bitmap. The stroke lists are Compose snapshot lists, so
 * edits can drive recomposition, and render() reads both lists, so an unfinished stroke still
 * appears.
 */
package company.thetool.everything.features.contracts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

// One pad's strokes + its display size.
internal class PadState {
    val strokes = mutableStateListOf<List<Offset>>()
    var current = mutableStateListOf<Offset>()
    var size = IntSize.Zero
    var strokePx = 7f

    val isEmpty get() = strokes.isEmpty() && current.isEmpty()
    fun clear() { strokes.clear(); current.clear() }

    // Rasterise the finished and in-progress strokes at the pad's display size.
    fun render(): Bitmap? {
        // A pad that was never measured (width 0) or has no ink gives null rather than a blank
        // image.
        if (isEmpty || size.width == 0) return null
        val w = size.width.coerceAtLeast(1)
        val h = size.height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF111111.toInt(); style = Paint.Style.STROKE
            strokeWidth = strokePx
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        // The in-progress stroke is copied and appended last so it draws on top, and empty lists
        // are dropped so s[0] always exists.
        for (s in (strokes + listOf(current.toList())).filter { it.isNotEmpty() }) {
            val path = Path()
            path.moveTo(s[0].x, s[0].y)
            // A single tap gets a tiny segment so the round cap draws a dot
            if (s.size == 1) path.lineTo(s[0].x + 0.1f, s[0].y)
            s.drop(1).forEach { path.lineTo(it.x, it.y) }
            canvas.drawPath(path, paint)
        }
        return bmp
    }
}
