package company.thetool.everything.features.tasks

import company.thetool.everything.ui.kit.Toasts

/** Deletes the given tasks, keeps going past failures, reloads and clears them from the pending deletes. */
internal suspend fun TasksPageModel.delete(ids: Set<String>) {
    var anyFailed = false
    // Each delete has its own try, so one failure doesn't stop the rest.
    ids.forEach {
        try { TasksService.deleteTask(it) } catch (_: Exception) { anyFailed = true }
    }
    if (anyFailed) {
        Toasts.error(
            if (ids.size == 1) "Failed to delete task" else "Failed to delete tasks",
        )
    }
    load()
    // Ids leave pendingDeletes even when their delete failed.
    pendingDeletes = pendingDeletes - ids
}
