/*
 * Deletes one comment through RecordsService by its id. If the delete throws, it shows an error
 * toast and reloads the comments and authors for the entity into the given states.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun deleteComment(
    c: JsonObject,
    entity: String,
    entityId: String,
    comments: MutableState<List<JsonObject>>,
    authors: MutableState<Map<String, JsonObject>>,
) {
    runCatching { RecordsService.delete("/api/comments/${c.getId()}") }
        .onFailure { Toasts.error("Failed to delete"); loadComments(entity, entityId, comments, authors) }
}
