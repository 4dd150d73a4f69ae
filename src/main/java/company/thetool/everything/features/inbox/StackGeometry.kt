package company.thetool.everything.features.inbox

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.dp

/** The shared card-stack geometry: offsets, swipe thresholds, easings and ghost-card counts. */
object StackGeometry {
    /** Ghost-card offset per card behind the front one. */
    val offsetX = 8.dp
    /**
     * These are per card, so the second ghost card sits 16 dp across and 12 dp off.
     */
    val offsetY = 6.dp

    /** Sideways swipe: the distance that commits, and the shorter one a flick needs. */
    val swipeThreshold = 80.dp
    val flickDistance = 40.dp

    /** Swipe up: the distance that commits, and the shorter one a flick needs. */
    val swipeUpThreshold = 110.dp
    /**
     * Vertical swipes need more travel than sideways ones: 110 dp against 80 to commit, and 60
     * against 40 for a flick.
     */
    val flickUpDistance = 60.dp

    /** Swipe down: the distance that commits, and the shorter one a flick needs. */
    val swipeDownThreshold = 110.dp
    val flickDownDistance = 60.dp

    /** Easings for the fly-off and the commit motion. */
    val flyOff = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    val commit = CubicBezierEasing(0.2f, 0.8f, 0.25f, 1f)
    const val FLICK_MS = 200L

    /** Fraction of the drag kept past the limit. */
    const val RUBBER_BAND = 0.15f

    /** How many cards behind the front one are pre-rendered. */
    const val PRERENDER_DEPTH = 2

    /** Band for the counter-swipe. */
    val counterBand = 40.dp

    /** Ghost cards behind, per side. */
    const val STACK_LEFT = 2
    /**
     * The two sides are uneven, with two ghost cards on the left and three on the right.
     */
    const val STACK_RIGHT = 3

    /** Rotation and scale increment per ghost card. */
    const val ROTATE_STEP = 1.5f
    const val SCALE_STEP = 0.025f
}
