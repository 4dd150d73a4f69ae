/*
 * Creates a tag through RecordsService, appends it to the full tag list and assigns it to the
 * entity through applyTag; a failed creation only shows an error toast.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun createAndAssignTag(
    name: String,
    all: MutableState<List<JsonObject>>,
    entityType: String,
    entityId: String,
    assigned: MutableState<List<JsonObject>>
) {
    // A thrown exception becomes null here, so it reaches the same toast branch.
    val row = runCatching { RecordsService.createTag(name) }.getOrNull()
    if (row == null) {
        Toasts.error("Failed to create tag")
    } else {
        all.value = all.value + row
        applyTag(entityType, entityId, assigned, row.id)
    }
}
