/*
 * Holds a subscription's company, product, status and pricing fields, with creation and update
 * instants, as one immutable value.
 */
package company.thetool.everything.features.support

import java.time.Instant

data class CustomerSubscriptionPoint(
    val companyId: String?,
    val productName: String?,
    val status: String,
    val amount: Double,
    val quantity: Double,
    val discountPercent: Double,
    val interval: String,
    val createdAt: Instant,
    val updatedAt: Instant,
)
