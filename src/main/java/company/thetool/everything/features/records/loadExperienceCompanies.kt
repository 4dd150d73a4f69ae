/*
 * Fetches company rows for the given ids, skipping the query when the list is empty.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.loadExperienceCompanies(ids: List<String>): List<JsonObject> =
    if (ids.isEmpty()) {
        emptyList()
    } else {
        // orEmpty turns a null from safe into an empty list.
        safe { companiesByIds(this, ids) }.orEmpty()
    }
