package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

/** Activity logs for this deal; an empty list when `safe` yields nothing. */
internal suspend fun fetchDealLogs(id: String): List<JsonObject> =
    DealsService.safe { queryDealLogs(id) } ?: emptyList()
