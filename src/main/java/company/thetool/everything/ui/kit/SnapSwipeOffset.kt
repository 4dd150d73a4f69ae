package company.thetool.everything.ui.kit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snap the swipe offset to [next] without animating. */
suspend fun snapSwipeOffset(offset: Animatable<Float, AnimationVector1D>, next: Float) =
    offset.snapTo(next)
