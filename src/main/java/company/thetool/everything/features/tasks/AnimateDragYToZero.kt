/*
 * Animates a vertical drag offset back to zero over 300 ms, suspending the caller until it
 * finishes or is cancelled.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateDragYToZero(dragY: Animatable<Float, AnimationVector1D>) {
    dragY.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 300, easing = Stack.commit))
}
