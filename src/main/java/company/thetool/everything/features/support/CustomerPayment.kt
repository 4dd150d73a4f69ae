/*
 * Holds one customer payment parsed from an SJ record by from.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class CustomerPayment(
    val id: String,
    val companyId: String?,
    val amount: Double,
    val amountRefunded: Double,
    val currency: String,
    val status: String,
    val paidAt: String?,
    val description: String?,
) {
    companion object {
        /**
         * Missing amount and amount_refunded become 0.0 and a missing currency "usd". Unlike the
         * other fields, status is read through str rather than text, and no fallback is given
         * here.
         */
        fun from(j: SJ) = CustomerPayment(
            id = j["id"].idOr(),
            companyId = j["company_id"].text,
            amount = j["amount"].double ?: 0.0,
            amountRefunded = j["amount_refunded"].double ?: 0.0,
            currency = j["currency"].text ?: "usd",
            status = j["status"].str,
            paidAt = j["paid_at"].text,
            description = j["description"].text,
        )
    }
}
