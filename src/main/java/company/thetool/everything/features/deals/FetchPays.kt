/*
 * Returns payment rows for the given companies, and an empty id list returns at once without
 * querying. A null safe result becomes empty.
 */
package company.thetool.everything.features.deals

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal suspend fun CoroutineScope.fetchPays(companyIds: List<String>): List<JsonObject> {
    if (companyIds.isEmpty()) return emptyList()
    return DealsService.safe { fetchPayQuery(companyIds) }.orEmpty()
}
