/*
 * Queries every column of stripe_subscriptions for the listed company ids and returns JSON rows.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import kotlinx.serialization.json.JsonObject

/**
 * Rows are sorted by status, and within one status by created_at with the false flag, which puts
 * the newest first.
 */
internal suspend fun stripeSubscriptionRows(companyIds: List<String>): List<JsonObject> =
    RecordsService.rows(
        Db.from("stripe_subscriptions")
            .select("*").`in`("company_id", companyIds).order("status").order("created_at", false)
    )
