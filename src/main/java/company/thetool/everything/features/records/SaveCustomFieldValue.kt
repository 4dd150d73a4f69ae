/*
 * Saves a custom field value on the model, keyed by the field's id.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

internal suspend fun saveCustomFieldValue(model: RecordDetailModel, field: JsonObject, v: Any?) =
    model.saveCustomField(field.id, v)
