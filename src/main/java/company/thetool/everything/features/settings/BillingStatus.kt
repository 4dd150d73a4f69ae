/*
 * Reads a billing snapshot from the given object by key, using zero for seats and monthly or
 * yearly prices when they are null. The getters build on each other: failing feeds failingDays,
 * those set graceLeft and lockedOut, and lockedOut can cancel subscribed.
 */
package company.thetool.everything.features.settings

import java.time.Instant

class BillingStatus(j: SJ) {
    val plan = j["plan"].str
    val status = j["status"].str
    val interval = j["interval"].text
    val periodEnd = j["periodEnd"].date
    val cancelAtPeriodEnd = j["cancelAtPeriodEnd"].isTrue()
    val hasCustomer = j["hasCustomer"].isTrue()
    val brand = j["paymentMethod"]["brand"].text
    val last4 = j["paymentMethod"]["last4"].text
    val paidSeats = j["paidSeats"].int ?: 0
    val role = j["role"].text
    val monthly = j["pricing"]["monthly"].double ?: 0.0
    val yearly = j["pricing"]["yearly"].double ?: 0.0
    val trialPrice: Double? = j["trial"]["price"].double
    val pastDueSince = j["pastDueSince"].text

    val failing: Boolean get() = plan == "paid" && (pastDueSince != null || status in setOf("past_due", "unpaid"))
    /**
     * Counts whole days since pastDueSince, rounded down and never below 0. For example, 200000
     * seconds ago gives 2. A null date gives 0.
     */
    val failingDays: Int get() = SJ.of(pastDueSince).date?.let { maxOf(0, ((Instant.now().epochSecond - it.epochSecond) / 86400).toInt()) } ?: 0
    val graceLeft: Int get() = if (failing) maxOf(0, 7 - failingDays) else 7
    val lockedOut: Boolean get() = failing && failingDays >= 7
    val subscribed: Boolean get() = plan == "paid" && status !in setOf("canceled", "incomplete", "incomplete_expired") && !lockedOut
    val yearlyBilling: Boolean get() = interval == "yearly"
}
