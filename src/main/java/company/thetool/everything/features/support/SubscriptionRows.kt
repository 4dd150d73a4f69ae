/*
 * Loads status, amounts, quantity, discount, currency, interval, product name and timestamps for
 * every stripe_subscriptions row, paging with SupportService.all.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.JsonNode

/**
 * With no runCatching wrapper, any failed page propagates to the caller.
 */
internal suspend fun subscriptionRows(): List<JsonNode> = SupportService.all { offset, end ->
    Db.from("stripe_subscriptions")
        .select(
            "company_id, status, amount, quantity, discount_percent, currency, interval, product_name, stripe_created_at, created_at, updated_at",
        )
        .range(offset, end)
}
