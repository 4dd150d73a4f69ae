/*
 * Builds a task request from the task sheet's state holders, posts it, and reports the result with
 * haptics and toasts. Success dismisses the sheet; any exception shows an error instead, and the
 * saving flag is cleared either way.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import company.thetool.everything.api.Api
import company.thetool.everything.data.Dates
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

import java.time.LocalDateTime
import java.time.ZoneId

/** POST /api/tasks with the task sheet's fields; the assignee is sent as `owner_id` when set. */
internal suspend fun submitInboxTask(
    contactId: String,
    convo: InboxConversation,
    onDismiss: () -> Unit,
    typeState: MutableState<String>,
    notesState: MutableState<String>,
    hasDueState: MutableState<Boolean>,
    dueState: MutableState<LocalDateTime>,
    assigneeState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        val body = buildMap<String, Any?> {
            put("contact_id", contactId)
            put("task_type", typeState.value)
            val desc = notesState.value
            // Empty notes become null; whitespace-only notes are sent as typed.
            put("description", desc.ifEmpty { null })
            // The picked local time is read in the device's zone, so 09:00 at UTC+2 becomes 07:00
            // UTC.
            put("due_at", if (hasDueState.value) Dates.iso(
                dueState.value.atZone(ZoneId.systemDefault()).toInstant(),
            ) else null)
            // Unlike description and due_at, owner_id is left out entirely rather than sent as
            // null.
            assigneeState.value?.let { put("owner_id", it) }
            // A reply_email task on an Email conversation carries the Gmail thread DB id.
            if (typeState.value == "reply_email" && convo.channel == InboxChannel.Email) {
                put("metadata", mapOf("gmail_thread_db_id" to convo.conversationRef))
            }
        }
        Api.postJson("/api/tasks", body)
        Haptic.success()
        Toasts.show("Task created")
        onDismiss()
    } catch (_: Exception) {
        Haptic.warning()
        Toasts.error("Failed to create task")
    } finally {
        // Reset on success and failure alike.
        savingState.value = false
    }
}
