/*
 * Reschedules one task; if the call fails, the original task goes to replace and an error toast
 * shows.
 */
package company.thetool.everything.features.tasks

import company.thetool.everything.ui.kit.Toasts
import java.time.Instant

internal suspend fun TasksPageModel.reschedule(task: TaskItem, to: Instant) {
    try {
        TasksService.reschedule(task.id, to)
    } catch (_: Exception) {
        replace(task)
        Toasts.error("Failed to reschedule")
    }
}
