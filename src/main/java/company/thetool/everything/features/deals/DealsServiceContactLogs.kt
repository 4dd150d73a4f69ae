package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

/** Activity logs on any of the deal's contacts; skips the query when there are none. */
internal suspend fun fetchContactLogs(contactIds: List<String>): List<JsonObject> {
    // An empty `in` list never reaches the query, since no contacts means no logs.
    if (contactIds.isEmpty()) return emptyList()
    return DealsService.safe { queryContactLogs(contactIds) } ?: emptyList()
}
