package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

/**
 * Documents with the given ids, newest first. An empty id list or a failed load gives an
 * empty list.
 */
internal suspend fun RecordDetailModel.documents(docIds: List<String>): List<JsonObject> {
    // Returns before building a query, so the in filter never gets an empty list.
    if (docIds.isEmpty()) return emptyList()
    return safe { documentRows(docIds) } ?: emptyList()
}
