/*
 * Bundles the task stack's drag state and callbacks into a function object taking (Float, Boolean,
 * Float). A caller can then pass it wherever a callback of that shape is expected.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Each collaborator is held as a constructor property, so every call reuses the same state holders
 * and callbacks.
 */
private class TaskStackDragHandler(
    val item: TaskItem,
    val scope: CoroutineScope,
    val dragX: Animatable<Float, AnimationVector1D>,
    val density: Density,
    val animating: MutableState<Boolean>,
    val onModel: (TaskStackModel) -> Unit,
    val onCommit: (TaskItem) -> Unit,
    val latest: State<TaskStackModel>,
    val dragY: Animatable<Float, AnimationVector1D>,
    val widthPx: MutableState<Float>,
    val onReset: () -> Unit,
) : (Float, Boolean, Float) -> Unit {
    /**
     * Passes the stored fields, then the three arguments in order and unchanged, to
     * TaskExecutionStackBody.dragChanged, where the arguments are interpreted.
     */
    override fun invoke(p1: Float, p2: Boolean, p3: Float) {
        TaskExecutionStackBody.dragChanged(
            item,
            scope,
            dragX,
            density,
            animating,
            onModel,
            onCommit,
            latest,
            dragY,
            widthPx,
            onReset,
            p1,
            p2,
            p3,
        )
    }
}
