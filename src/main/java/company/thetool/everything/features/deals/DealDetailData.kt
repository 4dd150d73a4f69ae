/*
 * Bundles one deal with its related lists, keeping activity, subscriptions and payments as raw
 * JSON objects, plus an optional plan summary and recent meeting.
 */
package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

data class DealDetailData(
    val deal: DealRecord,
    val contacts: List<DealPerson>,
    val companies: List<DealCompanyRow>,
    val documents: List<DealDocumentRow>,
    val products: List<DealProductRow>,
    val activity: List<JsonObject>,
    val subscriptions: List<JsonObject>,
    val payments: List<JsonObject>,
    val plan: DealPlanSummary?,
    val recentMeeting: DealMeeting?,
)
