/*
 * Removes the entity from the shared list first, then deletes its row, and puts the old list back
 * with an error toast if the delete throws. If the removed entity was the default, the first
 * remaining entity is marked default, and any failure there is ignored. The list is then reloaded.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db

// MARK: - Delete an entity and, if it was the default, promote the first remaining one.

suspend fun deleteEntity(
    id: String,
    entities: MutableState<List<SJ>>,
    workspaceId: String,
    resolved: Boolean,
    loaded: MutableState<Boolean>,
) {
    val prev = entities.value
    val victim = prev.firstOrNull { it["id"].string == id }
    val wasDefault = victim?.get("is_default")?.isTrue == true
    val remaining = prev.filter { it["id"].string != id }
    entities.value = remaining
    try {
        Db.from("workspace_entities").delete().eq("id", id).execute()
    } catch (_: Exception) {
        entities.value = prev
        SettingsToaster.error("Failed to delete entity")
        return
    }

    if (wasDefault) {
        // The entity that gets promoted follows the order of the filtered list. For example,
        // deleting default A from [A, B, C] makes B the default.
        val nextId = remaining.firstOrNull()?.get("id")?.string
        if (nextId != null) {
            runCatching {
                SettingsDB.update(
                    "workspace_entities",
                    mapOf("is_default" to true),
                    id = nextId,
                )
            }
        }
    }

    try {
        SettingsToaster.success("Entity deleted")
        loadWorkspaceEntities(workspaceId, resolved, loaded, entities)
    } catch (_: Exception) {
        entities.value = prev
        SettingsToaster.error("Failed to delete entity")
    }
}
