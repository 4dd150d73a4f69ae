/*
 * Holds one customer invoice parsed from an SJ record, plus the label, amount and open flag that
 * detail views derive from it. Instances come from from, which fills several missing fields with
 * defaults.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class CustomerInvoice(
    val id: String,
    val number: String?,
    val stripeInvoiceId: String?,
    val description: String?,
    val status: String,
    val amountDue: Double,
    val amountPaid: Double?,
    val currency: String,
    val paidAt: String?,
    val dueDate: String?,
    val invoicePdf: String?,
    val hostedInvoiceUrl: String?,
) {
    /**
     * Falls back from number to the Stripe invoice id, then to the literal "Invoice", so a record
     * with neither still gets a label.
     */
    val label: String get() = number ?: stripeInvoiceId ?: "Invoice"
    /** The invoice's amount (in the currency's minor unit), as the detail's totals read it. */
    val amount: Double get() = amountDue
    /** Still awaiting payment, as in [CustomerDetailData.openInvoices]. */
    val open: Boolean get() = status == "open"
    companion object {
        /**
         * A missing status becomes "draft", a missing amount_due 0.0 and a missing currency "usd".
         * amount_paid gets no default, so a missing value stays distinct from a paid amount of
         * zero.
         */
        fun from(j: SJ) = CustomerInvoice(
            id = j["id"].idOr(),
            number = j["number"].text,
            stripeInvoiceId = j["stripe_invoice_id"].text,
            description = j["description"].text,
            status = j["status"].text ?: "draft",
            amountDue = j["amount_due"].double ?: 0.0,
            amountPaid = j["amount_paid"].double,
            currency = j["currency"].text ?: "usd",
            paidAt = j["paid_at"].text,
            dueDate = j["due_date"].text,
            invoicePdf = j["invoice_pdf"].text,
            hostedInvoiceUrl = j["hosted_invoice_url"].text,
        )
    }
}
