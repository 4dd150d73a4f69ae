package company.thetool.everything.ui.kit

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pull-to-refresh built on Material3's [PullToRefreshBox]:
 *
 * · **Indicator** — a rounded arc whose sweep scales with pull distance,
 *   rotated to start at the top.
 *
 * Behaviour:
 *
 * · While pulling, the arc tracks pull distance and fades in with it.
 * · On release past the threshold, the indicator latches visible and the arc
 *   spins until [onRefresh] completes.
 */
@Composable
fun PullRefresh(
    onRefresh: (suspend () -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Extra top padding applied to the indicator so it sits below any
     *  fixed top bar; default `0.dp` keeps the indicator at the page edge. */
    topInset: Dp? = null,
    // The screens' other spellings (the first one given wins): refresh → onRefresh; the rest → topInset.
    refresh: (suspend () -> Unit)? = null,
    topPadding: Dp? = null,
    padding: Dp? = null,
    insetTop: Dp? = null,
    topPad: Dp? = null,
    topTop: Dp? = null,
    indicatorOffset: Dp? = null,
    contentPadding: Dp? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val onRefresh: suspend () -> Unit = onRefresh ?: refresh ?: {}
    val topInset: Dp = topInset ?: topPadding ?: padding ?: insetTop ?: topPad ?: topTop ?: indicatorOffset
        ?: contentPadding ?: 0.dp
    // This scope is tied to this composition, so leaving it cancels a running onRefresh, and the
    // finally block still runs.
    val scope = rememberCoroutineScope()
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    val state = rememberPullToRefreshState()

    // Last pull fraction that ticked: the collector ticks as the pull climbs and gives a firmer
    // haptic at the threshold.
    val lastTick = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(state) {
        snapshotFlow { state.distanceFraction }.collect(PullRefreshCollector(refreshingState, lastTick))
    }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            refreshingState.value = true
            // runPullRefresh clears the flag whether onRefresh succeeds or fails, so the arc never
            // stays latched in its spin.
            scope.launch { runPullRefresh(onRefresh, refreshingState) }
        },
        state = state,
        modifier = modifier,
        indicator = {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = topInset + 12.dp)
                    .alpha(
                        if (refreshing) 1f
                        else (state.distanceFraction * 1.5f).coerceIn(0f, 1f),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // distanceFraction passes 1 when pulled beyond the threshold, and clamping keeps
                // the sweep within one circle.
                RefreshArc(
                    progress = state.distanceFraction.coerceIn(0f, 1f),
                    refreshing = refreshing,
                )
            }
        },
        content = content,
    )
}

/**
 * A rounded progress arc — `progress` (0..1) controls sweep while pulling;
 * `refreshing` switches to a steady spin.
 */
@Composable
fun RefreshArc(
    progress: Float,
    refreshing: Boolean,
    size: Dp = 24.dp,
) {
    val ink = Palette.ink

    // Perpetual refresh spin.
    val transition = rememberInfiniteTransition(label = "refresh")
    // The spin makes one turn every 800 ms. It always runs, but is applied only while refreshing.
    val spinAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "spin",
    )

    // Fraction of the full circle the arc covers.
    val sweep = if (refreshing) 0.8f else progress.coerceAtLeast(0.001f)
    // While pulling there is no spin, so the arc always begins at 12 o'clock.
    val angle = if (refreshing) spinAngle else 0f

    Canvas(
        modifier = Modifier
            .size(size)
            .padding(2.dp)
            .rotate(angle - 90f), // start at top
    ) {
        val stroke = 3.5.dp.toPx()
        // Active arc — clipped slightly to keep the round cap from
        // closing the full circle.
        val headSweep = (360f * sweep).coerceAtMost(358f)
        // The gradient runs from transparent at 0° to 60% ink at the head; for example, sweep 0.5
        // reaches full tint at 180°. The 0.02 floor keeps the second stop after the first.
        drawArc(
            brush = Brush.sweepGradient(
                0.0f to ink.copy(alpha = 0f),
                sweep.coerceIn(0.02f, 1f) to ink.copy(alpha = 0.6f),
            ),
            startAngle = 0f,
            sweepAngle = headSweep,
            useCenter = false,
            style = Stroke(
                width = stroke,
                cap = StrokeCap.Round,
            ),
        )
        // Round tip dot at the head end.
        if (sweep > 0.05f) {
            val rPx = this.size.minDimension / 2f
            val rad = Math.toRadians(headSweep.toDouble())
            // The radius is half the smaller side, which is the centreline of the stroked arc, so
            // the dot caps the head. Angle 0 is 3 o'clock before the canvas's -90° turn, so
            // headSweep 90° lands at 3 o'clock after it.
            drawCircle(
                color = ink.copy(alpha = 0.6f),
                radius = stroke / 2f,
                center = Offset(
                    x = center.x + rPx * cos(rad).toFloat(),
                    y = center.y + rPx * sin(rad).toFloat(),
                ),
            )
        }
    }
}
