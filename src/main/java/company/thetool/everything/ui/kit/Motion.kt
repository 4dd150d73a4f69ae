package company.thetool.everything.ui.kit

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Motion — shared spring and tween specs so animations feel consistent
 * across the app.
 */
object Motion {
    /** Taps / presses — quick, no bounce. */
    fun <T> press(): FiniteAnimationSpec<T> = spring(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = 1200f,
    )

    /** Quick, stiff spring. */
    fun <T> snappy(): FiniteAnimationSpec<T> = spring(
        dampingRatio = 0.86f,
        stiffness = 900f,
    )

    /** Soft spring for elements arriving on screen. */
    fun <T> arrive(): FiniteAnimationSpec<T> = spring(
        dampingRatio = 0.88f,
        stiffness = Spring.StiffnessLow, // 200
    )

    /** Gliding spring with a little bounce. */
    fun <T> glide(): FiniteAnimationSpec<T> = spring(
        dampingRatio = 0.78f,
        stiffness = Spring.StiffnessLow * 1.5f, // 300
    )

    /** Menu open: gentle overshoot on the way in. */
    fun <T> menuOpen(): FiniteAnimationSpec<T> = spring(
        dampingRatio = 0.72f,
        stiffness = 420f,
    )

    /** Menu close: eased tween. */
    fun <T> menuClose(): FiniteAnimationSpec<T> = tween(
        durationMillis = 280,
        easing = CubicBezierEasing(0.35f, 0f, 0.65f, 0.85f),
    )

    /** Fold/expand — eased, deliberate. */
    fun <T> fold(): FiniteAnimationSpec<T> = tween(
        durationMillis = 380,
        easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f),
    )

    /** Generic micro-transition. */
    fun <T> smooth(): FiniteAnimationSpec<T> = tween(
        durationMillis = 300,
        easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f),
    )

    /** Spring for elements that rise in. */
    fun <T> rise(): FiniteAnimationSpec<T> = spring(
        dampingRatio = 0.85f,
        stiffness = 500f,
    )

    /** Pulse duration / easing. */
    const val pulseMillis = 1000
    /**
     * The control points mirror each other about the curve's centre: 1 - 0.6 = 0.4 and 1 - 1 = 0.
     * Speeding up and slowing down therefore take equal time, and a pulse run forward then
     * reversed traces the same shape. At 500 ms of the 1000 ms pulse, progress is exactly 0.5.
     */
    val pulseEasing = CubicBezierEasing(0.4f, 0f, 0.6f, 1f)
}
