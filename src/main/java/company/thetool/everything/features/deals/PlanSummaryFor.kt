package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

/**
 * Delegates to DealsService.planSummary with the same plan object, adding nothing else.
 */
internal suspend fun planSummaryFor(plan: JsonObject) = DealsService.planSummary(plan)
