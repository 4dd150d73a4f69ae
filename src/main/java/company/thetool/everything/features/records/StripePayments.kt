/*
 * Loads Stripe payments for the given company ids, ordered by paid_at.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.stripePayments(companyIds: List<String>): List<JsonObject>? = safe {
    // Person records cap the result at 20 rows; other entities cap it at 50.
    svc.rows(
        Db.from("stripe_payments").select("*").`in`("company_id", companyIds).order("paid_at", false)
            .limit(if (entity == RecordEntity.Person) 20 else 50),
    )
}
