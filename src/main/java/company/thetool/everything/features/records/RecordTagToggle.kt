/*
 * Switches a tag on or off for an entity, matching the picker option's id against the locally held
 * assigned list.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.serialization.json.JsonObject

/** Unassigns the tag if it is already assigned, otherwise assigns it. */
internal suspend fun toggleTag(entityType: String, entityId: String, option: PickerOption, assigned: MutableState<List<JsonObject>>) {
    if (assigned.value.any { it.id == option.id }) {
        // The local list is changed before the remote removal, so the tag disappears from the
        // state even if removeTag then throws.
        assigned.value = assigned.value.filter { it.id != option.id }
        RecordsService.removeTag(entityType, entityId, option.id)
    } else {
        // Assigning is handed to applyTag, which also receives the state to update.
        applyTag(entityType, entityId, assigned, option.id)
    }
}
