/*
 * Loads invoice rows for the given billing company ids, most recently paid first.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadInvoices(billing: List<String>): List<SJ> =
    runCatching {
        // Invoices with no paid_at sort after every paid one, and a failed query returns an empty
        // list.
        SupportService.rows(
            Db.from("stripe_invoices")
                .select("*")
                .`in`("company_id", billing)
                .order("paid_at", ascending = false, nullsFirst = false),
        )
    }.getOrElse { emptyList() }
