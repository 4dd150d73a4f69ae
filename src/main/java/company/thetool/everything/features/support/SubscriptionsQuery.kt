/*
 * Loads subscriptions for the given billing company ids, grouped by status and newest first within
 * each status.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadSubscriptions(billing: List<String>): List<SJ> =
    runCatching {
        // The second order call only breaks ties among rows with equal status, and a failed query
        // returns an empty list.
        SupportService.rows(
            Db.from("stripe_subscriptions")
                .select("*")
                .`in`("company_id", billing)
                .order("status")
                .order("created_at", ascending = false),
        )
    }.getOrElse { emptyList() }
