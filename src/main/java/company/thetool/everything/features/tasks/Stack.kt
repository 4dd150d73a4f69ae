package company.thetool.everything.features.tasks

import androidx.compose.animation.core.CubicBezierEasing

internal object Stack {
    val flyOff = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    val commit = CubicBezierEasing(0.2f, 0.8f, 0.25f, 1f)

    const val swipeThreshold = 80f        // px of horizontal drag to commit
    const val swipeUpThreshold = 110f     // px up
    const val flickDistance = 40f         // px needed for short-duration commit
    const val flickUpDistance = 60f
    /**
     * Gestures within this time need only 40 px (60 up) instead of 80 (110).
     */
    const val flickMs = 200L

    const val left = 2
    const val right = 3

    const val offsetX = 8f                // dp x for second item peek
    const val offsetY = 6f                // dp y for second item peek
    const val scaleStep = 0.025f          // shrink per layer
    const val rotateStep = 1.5f           // tilt per layer (deg)
    /**
     * Past the limit the card moves 15% of the finger's travel; 40 px extra moves it 6 px.
     */
    const val rubberBand = 0.15f          // 85% resistance
}
