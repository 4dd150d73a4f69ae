/*
 * Bundles one customer company with its parent, billing records, contacts, documents and tickets,
 * and derives revenue figures from those lists, recomputed on every access.
 */
package company.thetool.everything.features.support

data class CustomerDetailData(
    val company: CustomerCompany,
    val parentCompany: CustomerCompany?,
    val subscriptions: List<CustomerSubscription>,
    val payments: List<CustomerPayment>,
    val invoices: List<CustomerInvoice>,
    val contacts: List<CustomerContact>,
    val documents: List<CustomerDocument>,
    val tickets: List<TicketRecord>,
    val inheritedSubscriptionIds: Set<String>,
    val inheritedPaymentIds: Set<String>,
) {
    val activeSubs: List<CustomerSubscription> get() = subscriptions.filter { it.isActive }
    /**
     * Sums only active subscriptions, e.g. active 10.0 and 5.5 give 15.5.
     */
    val mrr: Double get() = activeSubs.sumOf { it.monthly }
    val lifetimeRevenue: Double get() {
        // Counts succeeded payments net of refunds, e.g. 100 paid minus 30 refunded gives 70.
        val fromPayments = payments.filter { it.status == "succeeded" }.sumOf { it.amount - it.amountRefunded }
        // A net total of zero or below falls through to the invoice total.
        if (fromPayments > 0) return fromPayments
        // Without positive payment revenue, fall back to what paid invoices report
        return invoices.filter { it.status == "paid" && (it.amountPaid ?: 0.0) > 0 }.sumOf { it.amountPaid ?: 0.0 }
    }
    val openInvoices: List<CustomerInvoice> get() = invoices.filter { it.status == "open" }
}
