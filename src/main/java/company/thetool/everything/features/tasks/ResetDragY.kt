/*
 * Animates the vertical drag offset back to 0 over 300 ms using the stack's commit easing.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun resetDragY(dragY: Animatable<Float, AnimationVector1D>) {
    dragY.animateTo(0f, tween(300, easing = Stack.commit))
}
