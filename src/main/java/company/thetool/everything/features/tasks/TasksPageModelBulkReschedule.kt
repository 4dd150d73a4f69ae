/*
 * Moves the due date of each given task to one instant, sent as an ISO string.
 */
package company.thetool.everything.features.tasks

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant

internal suspend fun TasksPageModel.bulkReschedule(ids: Set<String>, to: Instant) {
    try {
        ids.forEach { TasksService.update(it, mapOf("due_at" to TaskDates.iso(to))) }
        Haptic.success()
        // One id reads "Rescheduled 1 task"; any other count, zero included, takes the plural.
        Toasts.show("Rescheduled ${ids.size} task${if (ids.size == 1) "" else "s"}")
        selected = emptySet()
        load()
    } catch (_: Exception) {
        Toasts.error("Failed to reschedule tasks")
    }
}
