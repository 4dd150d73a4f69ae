/*
 * Writes a comment body for the given entity, then clears the composer state and reloads the
 * thread through loadComments. When editing holds a comment, that comment is patched; otherwise a
 * new comment is created. The posting flag is raised before any request and lowered in all
 * outcomes.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

/**
 * Post a new comment or update the one being edited, then reload the thread.
 */
internal suspend fun postComment(
    body: String,
    entity: String,
    entityId: String,
    posting: MutableState<Boolean>,
    editing: MutableState<JsonObject?>,
    draft: MutableState<String>,
    comments: MutableState<List<JsonObject>>,
    authors: MutableState<Map<String, JsonObject>>,
) {
    posting.value = true
    try {
        val editingComment = editing.value
        if (editingComment != null) {
            RecordsService.patch(
                "/api/comments/${editingComment.id}",
                mapOf("body" to body),
            )
        } else {
            // New comments are always top-level, with a null parent and empty mentions and
            // attachments.
            RecordsService.post(
                "/api/comments",
                mapOf(
                    "entity_type" to entity,
                    "entity_id" to entityId,
                    "parent_comment_id" to null,
                    "body" to body,
                    "mentions" to emptyList<String>(),
                    "attachments" to emptyList<Any>(),
                ),
            )
        }
        // The draft and edit state are cleared only after the write returns, so a failed write
        // leaves the draft in place.
        draft.value = ""
        editing.value = null
        Haptic.success()
        // An exception thrown by this reload is caught below as well, so the failure toast can
        // appear even though the write succeeded.
        loadComments(entity, entityId, comments, authors)
    } catch (e: Exception) {
        Toasts.error("Failed to post comment")
    } finally {
        posting.value = false
    }
}
