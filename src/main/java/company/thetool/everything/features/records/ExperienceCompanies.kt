package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/** Companies matching the given names; empty when there are no names or the lookup fails. */
internal suspend fun RecordDetailModel.experienceCompanies(names: List<String>): List<JsonObject> {
    // Skip querying, so the in-filter here never gets an empty list.
    if (names.isEmpty()) return emptyList()
    return safe { experienceCompanyRows(names) }.orEmpty()
}
