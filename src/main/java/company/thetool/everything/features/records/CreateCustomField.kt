/*
 * Creates a text-type custom field for the model's entity type and adds the server's result to the
 * model's field list.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun createCustomField(name: String, model: RecordDetailModel) {
    try {
        val field = RecordsService.post("/api/custom-fields", mapOf("name" to name, "icon" to "text", "data_type" to "text", "entity_type" to model.entity.customFieldEntity, "options" to emptyList<String>())) as? JsonObject
        // The list is replaced with a new one rather than changed in place.
        field?.let { model.customFields = model.customFields + it }
        // This is shown even when the reply was not a JsonObject and nothing was added.
        Toasts.show("Field created")
    } catch (e: Exception) {
        // An empty or missing message falls back to the generic text.
        Toasts.error(e.message?.takeIf(String::isNotEmpty) ?: "Something went wrong")
    }
}
