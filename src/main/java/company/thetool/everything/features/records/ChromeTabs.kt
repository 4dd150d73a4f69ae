/*
 * Requests custom tab JSON for the given entity type through the model's service, inside
 * model.safe.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

class ChromeTabs(private val model: RecordDetailModel, private val entityType: String) {
    suspend fun run(): JsonElement? = model.safe { model.svc.get("/api/custom-tabs?entity_type=$entityType") }
}
