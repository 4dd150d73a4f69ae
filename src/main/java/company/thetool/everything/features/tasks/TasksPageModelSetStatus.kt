/*
 * Sets a task's status and reloads; on failure the original task goes back through replace.
 */
package company.thetool.everything.features.tasks

import company.thetool.everything.ui.kit.Toasts

internal suspend fun TasksPageModel.setStatus(task: TaskItem, status: String, quiet: Boolean = false) {
    try {
        TasksService.setStatus(task.id, status)
        // quiet skips only the success toast; the reload still runs.
        if (!quiet) Toasts.show(if (status == "complete") "Task completed" else "Task updated")
        load()
    } catch (_: Exception) {
        replace(task)
        Toasts.error("Failed to update task")
    }
}
