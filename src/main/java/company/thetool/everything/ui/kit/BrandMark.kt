/*
 * Draws a wordmark: the text followed by an accent dot that, on each tap, bounces through a
 * 1.4-second run of shrinking hops. Tapping launches a coroutine that walks the segment list in
 * order, animating the dot's lift and vertical scale together. The graphics layer reads both
 * animated values. Text size, gap and dot size all scale from the one size parameter.
 */
package company.thetool.everything.ui.kit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.max

@Composable
fun BrandMark(size: Float = 48f, modifier: Modifier = Modifier) {
    val lift = remember { Animatable(0f) } // accent-dot offset as a fraction of size, negative is up
    val squash = remember { Animatable(1f) } // y-scale
    val scope = rememberCoroutineScope()
    // from and to are fractions of the timeline, out picks the easing curve, and lands marks a
    // fall that ends on the ground.
    data class Seg(val lift: Float, val squash: Float, val from: Float, val to: Float, val out: Boolean, val lands: Boolean)

    // Ease shapes: in = cubic-bezier(.42,0,1,1), out = cubic-bezier(0,0,.58,1).
    val easeOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)
    val easeIn = CubicBezierEasing(0.42f, 0f, 1f, 1f)
    // Rises of -0.7, -0.5, -0.3, -0.15 and -0.05 each alternate with a return to 0, so the hops
    // shrink. The bounds run from 0 to 1 with no gaps.
    val seq = listOf(
        Seg(-0.7f, 1.05f, 0.00f, 0.14f, out = true, lands = false), // rise + stretch
        Seg(0.0f, 0.85f, 0.14f, 0.26f, out = false, lands = true), // impact squash + ground
        Seg(0.0f, 1.0f, 0.26f, 0.32f, out = true, lands = false), // rest
        Seg(-0.5f, 1.0f, 0.32f, 0.44f, out = true, lands = false),
        Seg(0.0f, 0.9f, 0.44f, 0.56f, out = false, lands = true),
        Seg(0.0f, 1.0f, 0.56f, 0.62f, out = true, lands = false),
        Seg(-0.3f, 1.0f, 0.62f, 0.72f, out = true, lands = false),
        Seg(0.0f, 1.0f, 0.72f, 0.82f, out = false, lands = true),
        Seg(-0.15f, 1.0f, 0.82f, 0.90f, out = true, lands = false),
        Seg(0.0f, 1.0f, 0.90f, 0.96f, out = false, lands = true),
        Seg(-0.05f, 1.0f, 0.96f, 0.98f, out = true, lands = false),
        Seg(0.0f, 1.0f, 0.98f, 1.0f, out = false, lands = false),
    )
    val animMod = modifier
        .plainTap {
            scope.launch {
                for (s in seq) {
                    // segment bounds are fractions of a 1.4s timeline
                    val dur = ((s.to - s.from) * 1.4f * 1000).toInt()
                    // Rises use ease-out, so they slow near the top. Falls use ease-in, so they
                    // speed up into the ground.
                    val ease = if (s.out) easeOut else easeIn
                    // Squash runs in a child coroutine so it plays alongside lift. The loop waits
                    // only on lift, and both get the same duration. For the first segment, (0.14 -
                    // 0) * 1400 gives roughly 196 ms.
                    launch { squash.animateTo(s.squash, tween(dur, easing = ease)) }
                    lift.animateTo(s.lift, tween(dur, easing = ease))
                    // This fires once the fall has finished, as the dot touches down.
                    if (s.lands) Haptic.light()
                }
            }
        }
        .semanticsLabel("Everything")

    // Bottom alignment puts the dot level with the text's bottom edge, and its padding then lifts
    // it.
    Row(modifier = animMod, verticalAlignment = Alignment.Bottom) {
        Text(
            "Everything",
            style = TextStyle(
                color = Palette.ink,
                fontSize = size.sp,
                fontFamily = Fonts.script,
                letterSpacing = (size * 0.025f).sp,
            ),
        )
        Spacer(Modifier.width((size * 0.04f).dp))
        Box(
            Modifier
                .padding(bottom = (size * 0.24f).dp) // raise the dot off the baseline
                .size(max(4f, size * 0.13f).dp) // minimum dot size
                .graphicsLayer {
                    // Lift is a fraction of size. With size 48, a lift of -0.7 raises the dot 33.6
                    // dp.
                    translationY = lift.value * size.dp.toPx()
                    scaleY = squash.value
                    transformOrigin = TransformOrigin(0.5f, 1f) // scale from the bottom center
                }
                .background(Palette.accent, CircleShape),
        )
    }
}
