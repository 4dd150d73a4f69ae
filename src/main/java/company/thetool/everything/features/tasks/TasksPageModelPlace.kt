package company.thetool.everything.features.tasks

import company.thetool.everything.ui.kit.Toasts
import java.time.Instant

/** Persists the metadata of the changed items and the moved item's due date; reloads on failure. */
internal suspend fun TasksPageModel.place(
    changed: List<TaskItem>,
    moved: TaskItem,
    due: Instant?,
) {
    try {
        for (t in changed) {
            val update = mutableMapOf<String, Any?>("metadata" to t.metadataMap)
            // Only the moved item gets due_at; a null due writes null.
            if (t.id == moved.id) update["due_at"] = due?.let { TaskDates.iso(it) }
            TasksService.update(t.id, update)
        }
    } catch (_: Exception) {
        // Updates made before the failure stay saved; load() then shows that partial state.
        Toasts.error("Failed to move task")
        load()
    }
}
