/*
 * Carries a payment's company, amount, currency and status, with its paid time as a nullable
 * Instant.
 */
package company.thetool.everything.features.support

import java.time.Instant

data class CustomerPaymentPoint(
    val companyId: String?,
    val amount: Double,
    val currency: String,
    val paidAt: Instant?,
    val status: String,
)
