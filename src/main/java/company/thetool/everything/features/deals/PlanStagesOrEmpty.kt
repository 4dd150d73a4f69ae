/*
 * Wraps planStages so callers get an empty list instead of null.
 */
package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

internal suspend fun planStagesOrEmpty(plan: JsonObject) =
    DealsService.safe { planStages(plan) } ?: emptyList()
