/*
 * Requests custom field values keyed only by the model's id; no entity type is passed.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

class ChromeValues(private val model: RecordDetailModel) {
    suspend fun run(): JsonElement? = model.safe {
        model.svc.get("/api/custom-fields/values?entity_id=${model.id}")
    }
}
