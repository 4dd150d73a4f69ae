/*
 * Loads payment rows for the given billing company ids, with the newest paid_at first.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

/**
 * Any query failure is caught and returned as an empty list.
 */
internal suspend fun loadPayments(billing: List<String>): List<SJ> =
    runCatching {
        SupportService.rows(
            Db.from("stripe_payments")
                .select("*")
                .`in`("company_id", billing)
                .order("paid_at", ascending = false),
        )
    }.getOrElse { emptyList() }
