package company.thetool.everything.features.deals

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Delegates to planSummary with the same plan object, adding nothing else.
 */
internal suspend fun planSummaryFor(plan: JsonObject) = coroutineScope { planSummary(plan) }
