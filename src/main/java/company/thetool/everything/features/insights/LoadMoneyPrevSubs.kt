/*
 * Runs one stripe_subscriptions query with inclusive created_at bounds at both ends, returning
 * only amounts; any failure gives an empty list.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.data.Db
import java.time.ZonedDateTime

/** Amounts of the Stripe subscriptions created between [lmStart] and [lmEnd]. */
internal suspend fun loadMoneyPrevSubs(
    lmStart: ZonedDateTime?,
    lmEnd: ZonedDateTime?
): List<J> = runCatching {
    // Unlike the payments queries, no status filter applies here.
    Db.from("stripe_subscriptions")
        .select("amount")
        .gte("created_at", loadMoneyIso(lmStart!!))
        .lte("created_at", loadMoneyIso(lmEnd!!))
        .let { InsightService.rows(it) }
}.getOrDefault(emptyList())
