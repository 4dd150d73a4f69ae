/*
 * Removes one tag from a record by passing the entity type, the entity id and the id read from the
 * tag object to RecordsService.removeTag.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class RecordTagRemoveAction(
    private val entityType: String,
    private val entityId: String,
    private val tag: JsonObject,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        RecordsService.removeTag(entityType, entityId, getId(tag))
    }
}
