/*
 * Jumps the drag offset to dy without animating, stopping any animation already running on it.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapDragY(dragY: Animatable<Float, AnimationVector1D>, dy: Float) =
    dragY.snapTo(dy)
