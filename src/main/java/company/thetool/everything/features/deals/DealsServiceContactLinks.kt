package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

/** Contact links of a deal; an empty list when `safe` yields nothing. */
internal suspend fun fetchContactLinks(id: String): List<JsonObject> =
    DealsService.safe { queryContactLinks(id) } ?: emptyList()
