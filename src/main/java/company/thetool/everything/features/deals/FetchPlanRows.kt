/*
 * Runs the deal's plan query under DealsService.safe, and a null result comes back as an empty
 * list.
 */
package company.thetool.everything.features.deals

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal suspend fun CoroutineScope.fetchPlanRows(dealId: String): List<JsonObject> =
    DealsService.safe { fetchPlanQuery(dealId) }.orEmpty()
