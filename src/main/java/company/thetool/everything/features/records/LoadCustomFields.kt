/*
 * Fetches custom fields for entity type cf inside the safe wrapper.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadCustomFields(cf: String) =
    safe { customFieldsJson(cf) }
