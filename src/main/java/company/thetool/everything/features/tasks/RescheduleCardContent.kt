/*
 * Shows a quick-reschedule card while the shared rescheduling state holds a task; picking a time
 * or cancelling sets it to null, which hides the card.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RescheduleCardContent(
    private val rescheduling: MutableState<TaskItem?>,
    private val model: TasksPageModel,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A null state renders nothing, and the captured target keeps onPick's reschedule call on
        // the right task after the state is cleared.
        rescheduling.value?.let { target ->
            TaskQuickReschedule(
                task = target,
                onPick = { at ->
                    rescheduling.value = null
                    model.reschedule(target, at)
                },
                onCancel = { rescheduling.value = null },
            )
        }
    }
}
