/*
 * Reads up to 20 stripe_payments rows whose company_id is any of the given ids, ordered by
 * paid_at; the limit applies after ordering.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import kotlinx.serialization.json.JsonObject

internal suspend fun fetchPayQuery(companyIds: List<String>): List<JsonObject> =
    Db.from("stripe_payments")
        .select("*")
        .`in`("company_id", companyIds)
        .order("paid_at", false)
        .limit(20)
        .let { query -> RecordsService.rows(query) }
