/*
 * Fetches the newest subscription rows, each with its joined company, created from weekStart
 * onward; any failure gives an empty list.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.data.Db
import java.time.ZonedDateTime

internal suspend fun loadSubscriptions(weekStart: ZonedDateTime?): List<JsonNode> =
    runCatching {
        // Newest first, capped at 20; a null weekStart makes the !! throw, which runCatching turns
        // into an empty list.
        InsightService.rows(
            Db.from("stripe_subscriptions")
                .select("id, status, amount, currency, interval, product_name, created_at, companies(id, name, logo_url, domain)")
                .gte("created_at", loadMoneyIso(weekStart!!))
                .order("created_at", false)
                .limit(20)
        )
    }.getOrDefault(emptyList())
