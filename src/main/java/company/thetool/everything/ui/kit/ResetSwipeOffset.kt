package company.thetool.everything.ui.kit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animate the swipe offset back to its resting position. */
suspend fun resetSwipeOffset(offset: Animatable<Float, AnimationVector1D>) {
    // Suspends until the offset settles at 0 or another animation on it interrupts.
    offset.animateTo(0f, Motion.snappy())
}
