/*
 * Sends a task's new status to the server, then updates the matching task in the local list state.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Haptic

import kotlinx.serialization.json.JsonObject

internal suspend fun updateTaskStatus(
    t: JsonObject,
    next: String,
    tasks: MutableState<List<JsonObject>?>
) {
  try {
    RecordsService.patch("/api/tasks/${t.id}", mapOf("status" to next))
  } catch (e: Exception) {
    e.toastError("Failed to update task")
    // Returning here leaves the local list unchanged when the server refuses the change.
    return
  }
  try {
    // A null list stays null, and tasks are matched by id.
    tasks.value = tasks.value?.map { if (it.id == t.id) it.with("status" to next) else it }
    Haptic.success()
  } catch (e: Exception) {
    e.toastError("Failed to update task")
  }
}
