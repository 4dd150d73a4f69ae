package company.thetool.everything.features.tasks

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Content of an AnimatedVisibility; the scope argument is never read.
 */
private class TasksBulkBarSlot(
    private val model: TasksPageModel,
) : @Composable (AnimatedVisibilityScope.() -> Unit) {

    @Composable
    override fun invoke(p1: AnimatedVisibilityScope) {
        TasksBulkBar(model)
    }
}
