package company.thetool.everything.ui.kit

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * A rectangle with continuous (squircle-like) corners of one radius. [cornerRadius] is another
 * spelling of [radius].
 */
fun ContinuousShape(radius: Dp = 0.dp, cornerRadius: Dp = radius): Shape =
    ContinuousCorners(cornerRadius, cornerRadius, cornerRadius, cornerRadius)

/** Continuous corners per corner, in [RoundedCornerShape] order: top start, top end, bottom end, bottom start. */
fun ContinuousShape(topStart: Dp, topEnd: Dp, bottomEnd: Dp, bottomStart: Dp): Shape =
    ContinuousCorners(topStart, topEnd, bottomEnd, bottomStart)

/**
 * Each corner's curve starts 1.28 radii from the corner and eases in with a cubic, so the
 * curvature grows gradually instead of jumping as a circular arc does. A corner never takes more
 * than half the shorter side.
 */
private data class ContinuousCorners(val topStart: Dp, val topEnd: Dp, val bottomEnd: Dp, val bottomStart: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val ltr = layoutDirection == LayoutDirection.Ltr
        val max = minOf(size.width, size.height) / 2f
        fun reach(r: Dp) = with(density) { (r.toPx() * 1.28f).coerceIn(0f, max) }
        val tl = reach(if (ltr) topStart else topEnd)
        val tr = reach(if (ltr) topEnd else topStart)
        val br = reach(if (ltr) bottomEnd else bottomStart)
        val bl = reach(if (ltr) bottomStart else bottomEnd)
        val w = size.width
        val h = size.height
        // Control points at a third of the reach from the corner give a smooth, tangent-continuous bend.
        val k = 0.33f
        val path = Path().apply {
            moveTo(tl, 0f)
            lineTo(w - tr, 0f)
            cubicTo(w - tr * k, 0f, w, tr * k, w, tr)
            lineTo(w, h - br)
            cubicTo(w, h - br * k, w - br * k, h, w - br, h)
            lineTo(bl, h)
            cubicTo(bl * k, h, 0f, h - bl * k, 0f, h - bl)
            lineTo(0f, tl)
            cubicTo(0f, tl * k, tl * k, 0f, tl, 0f)
            close()
        }
        return Outline.Generic(path)
    }
}

/** Capsule shape (the same as [capsule]). */
val Capsule: Shape get() = capsule

/** Corner radii by role. */
object Radii {
    val cardRadius: Dp = Metrics.cardRadius
}

/** Corner radii by size. */
object Radius {
    val small: Dp = 6.dp
}

/** Corner shapes by size. */
object AppRadius {
    val md: Shape = ContinuousShape(10.dp)
}
