/*
 * Inserts a workspace_entities row for workspace ws, reads the inserted row back and appends it to
 * entities, keeping adding true meanwhile; caught exceptions show an error toast.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db

internal suspend fun addWorkspaceEntity(
    ws: String,
    adding: MutableState<Boolean>,
    entities: MutableState<List<SJ>>,
) {
    adding.value = true
    try {
        // An empty list makes the new row the default; sort_order is the current count, so with
        // two entities it gets 2.
        val sj: SJ = SettingsDB.json(
            Db.from("workspace_entities")
                .insert(mapOf(
                    "workspace_id" to ws,
                    "is_default" to entities.value.isEmpty(),
                    "sort_order" to entities.value.size,
                ))
                .select("*")
                .single()
        )
        // A returned row without an id counts as a failed insert
        sj.get("id").text ?: throw IllegalStateException()
        entities.value = entities.value + sj
    } catch (_: Exception) {
        SettingsToaster.error("Failed to add entity")
    }
    adding.value = false
}
