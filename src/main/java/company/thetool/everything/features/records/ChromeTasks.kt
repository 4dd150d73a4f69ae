/*
 * Requests task JSON scoped to both the entity type and the model's id, run inside model.safe.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

class ChromeTasks(private val model: RecordDetailModel, private val entityType: String) {
    suspend fun run(): JsonElement? = model.safe {
        model.svc.get("/api/tasks?entity_type=$entityType&entity_id=${model.id}")
    }
}
