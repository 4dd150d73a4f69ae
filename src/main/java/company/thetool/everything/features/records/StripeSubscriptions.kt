/*
 * Loads every Stripe subscription row for the given company ids, with no row limit, ordered by
 * status and then created_at.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.stripeSubscriptions(companyIds: List<String>): List<JsonObject>? = safe {
    svc.rows(
        Db.from("stripe_subscriptions").select("*").`in`("company_id", companyIds)
            .order("status").order("created_at", false),
    )
}
