/*
 * Adapts TasksBulkBar to an animated-visibility content slot, rendering it for the given page
 * model.
 */
package company.thetool.everything.features.tasks

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal class TasksBulkBarSlot(
    private val model: TasksPageModel,
) {

    @Composable
    operator fun invoke(p1: AnimatedVisibilityScope) {
        TasksBulkBar(model)
    }
}
