/*
 * Fetches the custom-fields API response for the entity type passed as cf.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.customFieldsJson(cf: String) =
    svc.get("/api/custom-fields?entity_type=$cf")
