/*
 * Loads status, amounts, currency and paid_at from every stripe_invoices row, page by page. Unlike
 * the runCatching loaders, errors reach the caller.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.JsonNode

internal suspend fun invoiceRows(): List<JsonNode> = SupportService.all { offset, end ->
    Db.from("stripe_invoices")
        .select("""company_id, status, amount_due, amount_paid, currency, paid_at""")
        .range(offset, end)
}
