/*
 * Runs one stripe_payments query, joining each payment's company, through InsightService.rows; any
 * failure gives an empty list.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.data.Db
import java.time.ZonedDateTime

/** Up to 20 successful Stripe payments paid since [weekStart], newest first. */
internal suspend fun loadMoneyPays(weekStart: ZonedDateTime?): List<J> = runCatching {
    // A null weekStart also ends in the empty list, since !! throws inside runCatching.
    Db.from("stripe_payments")
        .select("id, amount, currency, status, paid_at, companies(id, name, logo_url, domain)")
        .eq("status", "succeeded")
        .gte("paid_at", loadMoneyIso(weekStart!!))
        .order("paid_at", ascending = false)
        .limit(20)
        .let { InsightService.rows(it) }
}.getOrDefault(emptyList())
