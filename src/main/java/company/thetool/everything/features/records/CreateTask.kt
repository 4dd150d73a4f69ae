package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import java.time.LocalDateTime
import java.time.ZoneId

/*
 * Inserts a task (task_type/description/due_at + the entity column + owner_id
 * when a user is known), then refreshes and dismisses on success. `entity`
 * picks which id column `entityId` is stored under.
 */
internal suspend fun createTask(
    entity: String,
    entityId: String,
    onCreated: () -> Unit,
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>, type: MutableState<String>, notes: MutableState<String>,
    hasDue: MutableState<Boolean>, due: MutableState<LocalDateTime>,
) {
    // Cleared in finally whether the post succeeds or fails.
    saving.value = true
    // Entities other than "company" or "deal" go under contact_id; due_at becomes a UTC instant
    // read from local time in the system zone.
    val body = mutableMapOf<String, Any?>(
        "task_type" to type.value,
        "description" to notes.value.nilIfBlank(),
        "due_at" to if (hasDue.value) due.value.atZone(ZoneId.systemDefault()).toInstant().toString() else null,
        when (entity) { "company" -> "company_id"; "deal" -> "deal_id"; else -> "contact_id" } to entityId,
    )
    // Without a user, owner_id is omitted, not sent as null.
    RecordsService.userId?.let { body["owner_id"] = it }
    try {
        RecordsService.post("/api/tasks", body)
        Toasts.show("Task created")
        onCreated(); onDismiss()
    } catch (e: Exception) {
        Toasts.error("Failed to create task")
    } finally { saving.value = false }
}
