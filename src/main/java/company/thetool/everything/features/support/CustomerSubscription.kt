/*
 * Turns an SJ record into a subscription and derives its active state and monthly cost from the
 * stored fields.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class CustomerSubscription(
    val id: String,
    val companyId: String?,
    val status: String,
    val amount: Double,
    val quantity: Double,
    val discountPercent: Double,
    val currency: String,
    val interval: String?,
    val productName: String?,
    val currentPeriodEnd: String?,
    val cancelAtPeriodEnd: Boolean,
) {
    /**
     * Trialing counts as active; any other status, including a different letter case, does not.
     */
    val isActive get() = status == "active" || status == "trialing"
    val monthly: Double
        get() {
            // The discount is clamped to 0–100 first, so amount 120, quantity 2 and discount 25
            // give 180.
            val base = amount * quantity * (1 - discountPercent.coerceIn(0.0, 100.0) / 100)
            // Only an interval of exactly "year" is divided by 12 (180 becomes 15); null or any
            // other interval passes through unchanged.
            return if (interval == "year") base / 12 else base
        }

    companion object {
        /**
         * Absent values take defaults: quantity 1, amount and discount 0, currency "usd",
         * cancelAtPeriodEnd false.
         */
        fun from(j: SJ) = CustomerSubscription(
            id = j["id"].idOr(),
            companyId = j["company_id"].text,
            status = j["status"].str,
            amount = j["amount"].double ?: 0.0,
            quantity = j["quantity"].double ?: 1.0,
            discountPercent = j["discount_percent"].double ?: 0.0,
            currency = j["currency"].text ?: "usd",
            interval = j["interval"].text,
            productName = j["product_name"].text,
            currentPeriodEnd = j["current_period_end"].text,
            cancelAtPeriodEnd = j["cancel_at_period_end"].bool ?: false,
        )
    }
}
