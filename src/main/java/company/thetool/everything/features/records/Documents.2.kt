package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/** Documents with the given ids; empty when there are no ids or the lookup fails. */
internal suspend fun RecordDetailModel.documents(docIds: List<String>): List<JsonObject> {
    // Skip querying so the in-filter never gets an empty list.
    if (docIds.isEmpty()) return emptyList()
    return safe { documentRows(docIds) }.orEmpty()
}
