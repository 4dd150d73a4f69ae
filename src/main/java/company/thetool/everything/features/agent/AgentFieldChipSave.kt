/*
 * Saves a field chip's picked option id to one row of the spec's table and column, with haptic
 * feedback on success and an error toast plus restored value on failure.
 */
package company.thetool.everything.features.agent

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Toasts

/** Writes the picked value, reverting on failure. */
internal suspend fun saveAgentField(
    spec: AgentFieldChipSpec,
    picked: PickerOption,
    id: String,
    previous: String,
    value: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        // Writes updated_at along with the column, and targets only the row whose id matches.
        Db.from(spec.table)
            .update(mapOf(spec.column to picked.id, "updated_at" to AgentTime.now()))
            .eq("id", id)
            .execute()
        Haptic.success()
    } catch (_: Exception) {
        value.value = previous
        Toasts.error("Could not save")
    }
    // Runs after both outcomes, so the saving flag is cleared either way.
    saving.value = false
}
