/*
 * Handles horizontal drags on the task stack. Each drag step moves the dragX offset directly, and
 * a drag past the first or last item is damped. On release, the code either steps to the
 * neighbouring item or animates the offset back to 0. downTime is shared between the start and end
 * callbacks to time the gesture. While animating is true, drag steps are ignored.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.observeDragGestures(
    scope: CoroutineScope,
    dragX: Animatable<Float, AnimationVector1D>,
    density: Density,
    latest: State<TaskStackModel>,
    animating: MutableState<Boolean>,
    onModel: (TaskStackModel) -> Unit,
    widthPx: MutableState<Float>,
) {
    // Set when the drag starts and read when it ends, so the difference is the drag's duration in
    // milliseconds for the fling test.
    var downTime = 0L
    detectHorizontalDragGestures(
        onDragStart = { downTime = System.currentTimeMillis() },
        onDragEnd = {
            val dx = dragX.value / density.density
            // A short, fast fling or a long enough drag moves to the neighbouring item
            val quick = System.currentTimeMillis() - downTime < Stack.flickMs && abs(dx) > Stack.flickDistance
            val forward = dx > 0f
            val canMove =
                if (forward) latest.value.index > 0 else latest.value.index < latest.value.items.size - 1
            if ((quick || abs(dx) >= Stack.swipeThreshold) && canMove) {
                // dx is in dp, since dragX is in pixels divided by density: 120 px at density 3
                // gives 40 dp. A positive dx (dragging right) passes -1, toward the lower index,
                // which is allowed only above index 0. A negative dx passes 1, allowed only below
                // the last index.
                TaskExecutionStackStep(scope, latest, animating, dragX, onModel, widthPx, if (forward) -1 else 1)
            } else {
                // Otherwise the offset returns to 0 over 300 ms. This also happens at either end
                // of the stack, however far or fast the drag went.
                scope.launch {
                    dragX.animateTo(0f, tween(300, easing = Stack.commit))
                }
            }
        },
        onDragCancel = { scope.launch { dragX.animateTo(0f, tween(300, easing = Stack.commit)) } },
        onHorizontalDrag = { change, dragAmount ->
            if (animating.value) return@detectHorizontalDragGestures
            change.consume()
            val atStart = latest.value.index == 0 && dragX.value + dragAmount > 0f
            val atEnd = latest.value.index == latest.value.items.size - 1 && dragX.value + dragAmount < 0f
            // Dragging past the first or last item is damped
            scope.launch {
                // snapTo moves the offset with no animation so it tracks the finger. It is
                // launched because snapTo suspends and this callback does not.
                dragX.snapTo(
                    dragX.value + if (atStart || atEnd) dragAmount * Stack.rubberBand else dragAmount,
                )
            }
        },
    )
}
