/*
 * Reassigns the given tasks to one owner, then clears the selection and reloads.
 */
package company.thetool.everything.features.tasks

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

internal suspend fun TasksPageModel.bulkReassign(ids: Set<String>, to: String) {
    try {
        // The first failing update ends the loop; earlier updates stay applied and the selection
        // is kept.
        ids.forEach { TasksService.update(it, mapOf("owner_id" to to)) }
        Haptic.success()
        Toasts.show("Reassigned ${ids.size} task${if (ids.size == 1) "" else "s"}")
        selected = emptySet()
        load()
    } catch (_: Exception) {
        Toasts.error("Failed to reassign tasks")
    }
}
