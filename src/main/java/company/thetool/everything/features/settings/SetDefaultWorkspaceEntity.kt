/*
 * Makes one entity the default by first clearing is_default on every other row of workspace ws,
 * then setting it on this entity, and finally reloading the entity list.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Haptic

internal suspend fun setDefaultWorkspaceEntity(
    entity: SJ,
    ws: String,
    workspaceId: String,
    resolved: Boolean,
    loaded: MutableState<Boolean>,
    entities: MutableState<List<SJ>>,
) {
    // If clearing other defaults fails, the new default is not set.
    try {
        Db.from("workspace_entities").update(mapOf("is_default" to false))
            .eq("workspace_id", ws)
            .neq("id", entity.get("id").str)
            .execute()
        SettingsDB.update("workspace_entities", mapOf("is_default" to true), id = entity.get("id").str)
        Haptic.success()
    } catch (_: Exception) {
        SettingsToaster.error("Failed to set default")
    }
    // Runs after success and caught failure alike, so the list is refetched even when only the
    // clearing step succeeded.
    loadWorkspaceEntities(workspaceId, resolved, loaded, entities)
}
