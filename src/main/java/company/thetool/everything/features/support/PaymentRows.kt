/*
 * Loads amount, refund, fee, currency, status and paid_at from every stripe_payments row, page by
 * page. Query errors are not caught here.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.JsonNode

internal suspend fun paymentRows(): List<JsonNode> = SupportService.all { offset, end ->
    Db.from("stripe_payments")
        .select("""company_id, amount, amount_refunded, currency, status, paid_at, fee""")
        .range(offset, end)
}
