/*
 * Turns raw JSON rows into the customers list in two passes. Parsed subscriptions, payments and
 * invoices are grouped by company id, and each qualifying company gets a CustomerSummary built
 * from its groups. The raw payment and subscription rows are then mapped again into time-stamped
 * points for charts, beside a sorted list of product names.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.data.Dates
import java.time.Instant

/**
 * Builds the customers list from the workspace's companies and the Stripe rows tied to them: a
 * company is a customer when it has a subscription, payment or invoice, or its status says so.
 * Amounts stay in the currency's minor unit, as Stripe stores them; [contracts] counts each company's linked documents.
 */
internal fun customerListData(
    companies: List<SJ>, subscriptions: List<SJ>, payments: List<SJ>, invoices: List<SJ>, contracts: Map<String, Int>,
): CustomerListData {
    val subs = subscriptions.map { CustomerSubscription.from(it) }
    val pays = payments.map { CustomerPayment.from(it) }
    // Each parsed invoice is paired with its row's company_id, and the groupBy below splits the
    // pairs back into key and value.
    val invs = invoices.map { it["company_id"].text to CustomerInvoice.from(it) }
    val subsBy = subs.groupBy { it.companyId }
    val paysBy = pays.groupBy { it.companyId }
    val invsBy = invs.groupBy({ it.first }, { it.second })
    // Raw rows are kept grouped as well, because the last-known quantity, interval and status are
    // read from the JSON, not the parsed model.
    val subRows = subscriptions.groupBy { it["company_id"].text }

    val customers = companies.map { CustomerCompany.from(it) }
        .filter { c -> c.id in subsBy || c.id in paysBy || c.id in invsBy || c.status == "customer" }
        .map { c ->
            val cs = subsBy[c.id].orEmpty()
            // MRR, users, intervals and products count only active subscriptions, while total
            // counts all of them.
            val active = cs.filter { it.isActive }
            // The newest row is picked by string comparison of updated_at, then created_at; a row
            // with neither compares as "" and loses.
            val last = subRows[c.id].orEmpty().maxByOrNull { it["updated_at"].text ?: it["created_at"].text ?: "" }
            // Only succeeded payments count, net of refunds: 5000 paid with 1500 refunded adds
            // 3500.
            val cp = paysBy[c.id].orEmpty().filter { it.status == "succeeded" }
            val ci = invsBy[c.id].orEmpty()
            CustomerSummary(
                company = c,
                subs = CustomerSummary.Subs(
                    active = active.size,
                    mrr = active.sumOf { it.monthly },
                    total = cs.size,
                    intervals = active.mapNotNull { it.interval }.distinct(),
                    products = active.mapNotNull { it.productName }.distinct(),
                    users = active.sumOf { it.quantity }.toInt(),
                    lastKnownUsers = last?.get("quantity")?.int ?: 0,
                    lastKnownInterval = last?.get("interval")?.text,
                    lastKnownStatus = last?.get("status")?.text,
                    lastKnownAt = last?.get("updated_at")?.text,
                ),
                payments = CustomerSummary.Payments(
                    total = cp.size,
                    amount = cp.sumOf { it.amount - it.amountRefunded },
                    lastPaidAt = cp.mapNotNull { it.paidAt }.maxOrNull(),
                ),
                invoices = CustomerSummary.Invoices(
                    total = ci.size,
                    open = ci.count { it.status == "open" },
                    openAmount = ci.filter { it.status == "open" }.sumOf { it.amountDue },
                    paidAmount = ci.sumOf { it.amountPaid ?: 0.0 },
                    lastPaidAt = ci.mapNotNull { it.paidAt }.maxOrNull(),
                ),
                contracts = contracts[c.id] ?: 0,
            )
        }

    fun instant(s: String?): Instant? = Dates.parse(s)
    return CustomerListData(
        customers = customers,
        payments = payments.map {
            // A missing amount becomes 0.0, a missing currency "usd", and an unparseable paid_at
            // null.
            CustomerPaymentPoint(it["company_id"].text, it["amount"].double ?: 0.0, it["currency"].text ?: "usd", instant(it["paid_at"].text), it["status"].str)
        },
        subscriptions = subscriptions.mapNotNull {
            // A row without a parseable created_at is dropped. A missing updated_at reuses
            // created, quantity defaults to 1.0 and interval to "month".
            val created = instant(it["created_at"].text) ?: return@mapNotNull null
            CustomerSubscriptionPoint(
                it["company_id"].text, it["product_name"].text, it["status"].str, it["amount"].double ?: 0.0,
                it["quantity"].double ?: 1.0, it["discount_percent"].double ?: 0.0, it["interval"].text ?: "month",
                created, instant(it["updated_at"].text) ?: created,
            )
        },
        products = subs.mapNotNull { it.productName }.distinct().sorted(),
        productImages = emptyMap(),
    )
}
