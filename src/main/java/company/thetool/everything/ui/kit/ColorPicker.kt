/*
 * Shows an interactive color picker and reports each edit as a hex string through onChange. Hue,
 * saturation, brightness and opacity live in four float states. Taps and drags on the square, the
 * hue rail and the opacity slider write those states and then call commit, which rebuilds the hex
 * and emits it. The hex field goes the other way: it parses six typed digits back into the same
 * states. Each canvas redraws from the current states, and the two private DrawScope helpers draw
 * the slider thumbs and the checkerboard behind translucent previews.
 */
package company.thetool.everything.ui.kit

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sin

// Brand color picker — HSV square + hue rail + opacity slider + hex field.
// Emits #hex or #hexAA on commit. Hue is 0–360, saturation/brightness 0–1, stored as hsv()
// so the square's vertical axis is brightness (bottom = black).

@Composable
fun BrandColorPicker(
    hex: String? = null,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {
    // Keyed on hex, but the states below are remembered without a key, so only the first
    // composition seeds them. A null parse falls back to 220°, 0.7 and 0.95.
    val initial = remember(hex) { hex?.let { ColorMath.hexToHsv(it) } }
    val hue = remember { mutableFloatStateOf(initial?.first ?: 220f) }
    val sat = remember { mutableFloatStateOf(initial?.second ?: 0.7f) }
    val bri = remember { mutableFloatStateOf(initial?.third ?: 0.95f) }
    val alpha = remember { mutableFloatStateOf(hex?.let { ColorMath.alphaOf(it) } ?: 1f) }

    // Recomputed on every recomposition from the current states. It feeds the canvases, the
    // preview well and the hex text.
    val baseHex = ColorMath.hsvToHex(hue.floatValue, sat.floatValue, bri.floatValue)
    val textState = remember {
        mutableStateOf(baseHex.removePrefix("#").lowercase(Locale.ROOT))
    }
    val hexFocused = remember { mutableStateOf(false) }

    // The hex field passes updateText = false so its own text is not overwritten while the user
    // types. Alpha below 0.997 appends two uppercase hex digits: alpha 0.5 gives 127.5, which
    // rounds to 128, so "80" is appended. At 0.997 or above only the six-digit color is emitted.
    fun commit(updateText: Boolean = true) {
        val b = ColorMath.hsvToHex(hue.floatValue, sat.floatValue, bri.floatValue)
        if (updateText) textState.value = b.removePrefix("#").lowercase(Locale.ROOT)
        var out = b
        if (alpha.floatValue < 0.997f) {
            val aa = String.format("%02X", (alpha.floatValue * 255).roundToInt())
            out = "$out$aa"
        }
        onChange(out)
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val hueColor = Color.hsv(hue.floatValue, 1f, 1f)
        val current = ColorMath.color(baseHex)

        // Saturation × brightness square.
        Box(
            modifier = Modifier.fillMaxWidth().height(120.dp)
                .clip(ContinuousShape(8.dp))
                .border(1.dp, Palette.ink.copy(alpha = 0.1f), ContinuousShape(8.dp))
                .pointerInput(Unit) {
                    // Tap and drag run in separate pointerInput blocks, so a plain tap and a drag
                    // both set the color. The x position maps to saturation, and the y position is
                    // inverted into brightness: a tap at 25% width and 25% height gives sat 0.25
                    // and bri 0.75.
                    detectTapGestures { o ->
                        sat.floatValue = (o.x / size.width).coerceIn(0f, 1f)
                        bri.floatValue = 1f - (o.y / size.height).coerceIn(0f, 1f)
                        commit()
                    }
                }
                .pointerInput(Unit) {
                    // Consuming each change keeps the drag from also being handled by other
                    // pointer handlers. The mapping matches the tap handler above.
                    detectDragGestures { change, _ ->
                        change.consume()
                        sat.floatValue = (change.position.x / size.width).coerceIn(0f, 1f)
                        bri.floatValue = 1f - (change.position.y / size.height).coerceIn(0f, 1f)
                        commit()
                    }
                },
        ) {
            Canvas(Modifier.matchParentSize()) {
                // White to pure hue from left to right, then a transparent-to-black overlay from
                // top to bottom, gives full brightness at the top edge and black at the bottom,
                // matching the gesture mapping.
                drawRect(Brush.horizontalGradient(listOf(Color.White, hueColor)))
                drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                // Inverse of the gesture mapping, so the marker sits where the last tap or drag
                // landed. The darker ring drawn 1dp lower acts as a shadow.
                val c = Offset(sat.floatValue * size.width, (1f - bri.floatValue) * size.height)
                drawCircle(Color.Black.copy(alpha = 0.35f), 7.5.dp.toPx(), c + Offset(0f, 1.dp.toPx()), style = Stroke(2.dp.toPx()))
                drawCircle(Color.White, 7.dp.toPx(), c, style = Stroke(2.dp.toPx()))
            }
        }

        // Hue rail.
        Box(
            modifier = Modifier.fillMaxWidth().height(20.dp)
                .pointerInput(Unit) {
                    // Horizontal position maps linearly to 0–360, so the right edge gives exactly
                    // 360.
                    detectTapGestures { o ->
                        hue.floatValue = (o.x / size.width).coerceIn(0f, 1f) * 360f
                        commit()
                    }
                }
                .pointerInput(Unit) {
                    detectDragGestures { change, _ ->
                        change.consume()
                        hue.floatValue = (change.position.x / size.width).coerceIn(0f, 1f) * 360f
                        commit()
                    }
                },
        ) {
            Canvas(Modifier.matchParentSize()) {
                val h = 12.dp.toPx()
                // Seven stops at 0, 60, … 360 degrees, with 360 % 360 wrapping to red, so the rail
                // starts and ends on red.
                val stops = (0..6).map { Color.hsv((it * 60f) % 360f, 1f, 1f) }
                // The 12dp track is centered vertically in the 20dp box and has fully rounded
                // ends.
                drawRoundRect(
                    brush = Brush.horizontalGradient(stops),
                    topLeft = Offset(0f, (size.height - h) / 2),
                    size = androidx.compose.ui.geometry.Size(size.width, h),
                    cornerRadius = CornerRadius(h / 2),
                )
                // The thumb is drawn at the same fraction of the width that the gestures write
                // into hue.
                thumb(hue.floatValue / 360f * size.width)
            }
        }

        // Opacity slider.
        Box(
            modifier = Modifier.fillMaxWidth().height(24.dp)
                .clip(ContinuousShape(6.dp))
                .border(1.dp, Palette.ink.copy(alpha = 0.1f), ContinuousShape(6.dp))
                .pointerInput(Unit) {
                    // Opacity is the raw horizontal fraction: left edge 0, right edge 1.
                    detectTapGestures { o ->
                        alpha.floatValue = (o.x / size.width).coerceIn(0f, 1f)
                        commit()
                    }
                }
                .pointerInput(Unit) {
                    detectDragGestures { change, _ ->
                        change.consume()
                        alpha.floatValue = (change.position.x / size.width).coerceIn(0f, 1f)
                        commit()
                    }
                },
        ) {
            Canvas(Modifier.matchParentSize()) {
                // The checkerboard is drawn first so the translucent left end of the wave visibly
                // shows transparency.
                checker()
                val stroke = 4.dp.toPx()
                val path = Path()
                // Sixty-five points along the width. Since t × 4 × 2π covers four full sine
                // periods, the wave crosses the slider four times with an amplitude of a quarter
                // of the height around the center.
                val steps = 64
                for (i in 0..steps) {
                    val t = i.toFloat() / steps
                    val x = size.width * t
                    val y = size.height / 2 + size.height * 0.25f * sin(t * 4 * 2 * Math.PI).toFloat()
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                // The gradient runs from current with alpha 0 to current, previewing the opacity
                // range for the chosen color.
                drawPath(path, Brush.horizontalGradient(listOf(current.copy(alpha = 0f), current)), style = Stroke(stroke, cap = StrokeCap.Round))
                thumb(alpha.floatValue * size.width)
            }
        }

        // Hex field.
        Row(
            modifier = Modifier.padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // preview well
            Box(
                modifier = Modifier.size(24.dp).clip(CircleShape)
                    .border(1.dp, Palette.ink.copy(alpha = 0.12f), CircleShape),
            ) {
                Canvas(Modifier.matchParentSize()) { checker() }
                // The color is layered over a checkerboard with the chosen alpha, so transparency
                // shows in the preview circle.
                Box(Modifier.matchParentSize().background(current.copy(alpha = alpha.floatValue)))
            }
            Text("#", style = Type.sans(12.sp, color = Palette.secondary))
            val monoStyle = Type.sans(14.sp).copy(fontFamily = FontFamily.Monospace)
            PlainField(
                value = textState.value,
                onValueChange = { raw ->
                    val cleaned = raw.lowercase(Locale.ROOT).filter { it in "0123456789abcdef" }.take(6)
                    textState.value = cleaned
                    if (cleaned.length == 6 && hexFocused.value) {
                        // Input is lowercased, stripped of non-hex characters and cut to six
                        // digits. It updates the color only when complete and only while the field
                        // has focus. A successful parse overwrites all three HSV states, then
                        // commits without rewriting the text.
                        ColorMath.hexToHsv(cleaned)?.let { h ->
                            hue.floatValue = h.first; sat.floatValue = h.second; bri.floatValue = h.third
                            commit(updateText = false)
                        }
                    }
                },
                placeholder = "aabbcc",
                modifier = Modifier.weight(1f),
                textStyle = monoStyle,
                capitalization = KeyboardCapitalization.None,
                imeAction = ImeAction.Done,
                autoCorrect = false,
                onFocusChanged = { hexFocused.value = it },
            )
        }
    }

    // Runs once after the first composition, resetting the field to the color derived from the
    // seeded states.
    LaunchedEffect(Unit) { textState.value = baseHex.removePrefix("#").lowercase(Locale.ROOT) }
}

/**
 * Draws a 6dp × 18dp rounded bar centered horizontally on x and vertically in the draw area. A 30%
 * black copy is drawn 1dp lower first, so it shows as a shadow under the white bar.
 */
private fun DrawScope.thumb(x: Float) {
    val d = 6.dp.toPx()
    val h = 18.dp.toPx()
    val cy = (size.height - h) / 2
    drawRoundRect(Color.Black.copy(alpha = 0.3f), Offset(x - d / 2, cy + 1.dp.toPx()),
        androidx.compose.ui.geometry.Size(d, h), CornerRadius(2.dp.toPx()))
    drawRoundRect(Color.White, Offset(x - d / 2, cy),
        androidx.compose.ui.geometry.Size(d, h), CornerRadius(2.dp.toPx()))
}

/**
 * Fills white, then paints grey 4dp cells where row index plus column index is even, giving an
 * alternating pattern. Cells at the right and bottom edges can extend past the size, so the
 * callers clip their boxes.
 */
private fun DrawScope.checker() {
    val cell = 4.dp.toPx()
    drawRect(Color.White)
    var y = 0f; var rowOdd = 0
    while (y < size.height) {
        var x = 0f; var colOdd = 0
        while (x < size.width) {
            if ((rowOdd + colOdd) % 2 == 0) drawRect(Color(0xFFC4C4C4), Offset(x, y), androidx.compose.ui.geometry.Size(cell, cell))
            x += cell; colOdd++
        }
        y += cell; rowOdd++
    }
}
