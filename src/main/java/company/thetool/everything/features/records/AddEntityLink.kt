/*
 * Posts a new link asset for an entity, then reloads the entity's assets into the given state,
 * reporting a failure of either step with its own toast.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

suspend fun addEntityLink(
    entity: String,
    entityId: String,
    url: String,
    assets: MutableState<List<JsonObject>>,
) {
    try {
        RecordsService.post(
            "/api/entity-assets",
            mapOf("entity_type" to entity, "entity_id" to entityId, "url" to url, "title" to null),
        )
    } catch (e: Exception) {
        Toasts.error("Failed to add link")
        // Returning here means a failed post never triggers a reload.
        return
    }
    // A failed reload is reported on its own, since the post already succeeded.
    try {
        recordAssetsCardLoad(entity, entityId, assets)
    } catch (e: Exception) {
        Toasts.error("Link added, but failed to reload assets")
    }
}
