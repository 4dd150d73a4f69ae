/*
 * Creates a tag from the trimmed name with a fixed colour, then applies it to the given records; a
 * thrown error or a null result stops with an error toast instead.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun createTagAndApply(
    newName: MutableState<String>,
    entity: RecordEntity,
    ids: List<String>,
    onTagged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val tag: JsonObject? =
        runCatching {
            RecordsService.createTag(newName.value.trim(), "#DCE8F0")
        }.getOrNull()
    if (tag == null) {
        Toasts.error("Failed to create tag")
        return
    }
    applyTagToRecords(entity = entity, ids = ids, onTagged = onTagged, onDismiss = onDismiss, tagId = tag.getId())
}
