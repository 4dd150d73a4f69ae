package company.thetool.everything.nav

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Moves the swipe offset by d px without animating.
suspend fun snapSwipe(swipe: Animatable<Float, AnimationVector1D>, d: Float) =
    swipe.snapTo(swipe.value + d)
