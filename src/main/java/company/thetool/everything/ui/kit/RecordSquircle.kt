/*
 * Builds a squircle outline by tracing twelve cubic curves clockwise on a 64x64 grid, from the top
 * midpoint back to it, scaling every coordinate to the requested size. Width and height scale
 * separately, so a non-square size stretches the shape.
 */
package company.thetool.everything.ui.kit

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Squircle outline defined on a 64x64 grid and scaled to the given size.
 */
object RecordSquircle : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // For a 128x64 size, kx is 2 and ky is 1, so the right edge at 64 maps to x 128.
        val kx = size.width / 64f
        val ky = size.height / 64f
        fun x(v: Float) = v * kx
        fun y(v: Float) = v * ky
        val path = Path().apply {
            moveTo(x(32f), y(0f))
            cubicTo(x(43.75f), y(0f), x(49.15f), y(0f), x(53.65f), y(1.44f))
            cubicTo(x(58.15f), y(2.88f), x(61.12f), y(5.85f), x(62.56f), y(10.35f))
            // Control points stay on the edge line, keeping each side flat into its midpoint so
            // neighbouring segments join smoothly.
            cubicTo(x(64f), y(14.85f), x(64f), y(20.25f), x(64f), y(32f))
            cubicTo(x(64f), y(43.75f), x(64f), y(49.15f), x(62.56f), y(53.65f))
            cubicTo(x(61.12f), y(58.15f), x(58.15f), y(61.12f), x(53.65f), y(62.56f))
            cubicTo(x(49.15f), y(64f), x(43.75f), y(64f), x(32f), y(64f))
            cubicTo(x(20.25f), y(64f), x(14.85f), y(64f), x(10.35f), y(62.56f))
            cubicTo(x(5.85f), y(61.12f), x(2.88f), y(58.15f), x(1.44f), y(53.65f))
            cubicTo(x(0f), y(49.15f), x(0f), y(43.75f), x(0f), y(32f))
            cubicTo(x(0f), y(20.25f), x(0f), y(14.85f), x(1.44f), y(10.35f))
            cubicTo(x(2.88f), y(5.85f), x(5.85f), y(2.88f), x(10.35f), y(1.44f))
            cubicTo(x(14.85f), y(0f), x(20.25f), y(0f), x(32f), y(0f))
            close()
        }
        // A generic outline is used because the curve is neither a rectangle nor a rounded
        // rectangle.
        return Outline.Generic(path)
    }
}
