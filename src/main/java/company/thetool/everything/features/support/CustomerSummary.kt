package company.thetool.everything.features.support

/**
 * Per-customer summary so the grid can show users / billing / payments / status without
 * per-row fetches.
 */
data class CustomerSummary(
    val company: CustomerCompany,
    val subs: Subs,
    val payments: Payments,
    val invoices: Invoices,
    val contracts: Int,
) {
    data class Subs(
        val active: Int = 0,
        val mrr: Double = 0.0,
        val total: Int = 0,
        val intervals: List<String> = emptyList(),
        val products: List<String> = emptyList(),
        // Seat count + last-known fallbacks so an account without active subscriptions still
        // shows its previous users/billing/status in the grid instead of going blank.
        val users: Int = 0,
        val lastKnownUsers: Int = 0,
        val lastKnownInterval: String? = null,
        val lastKnownStatus: String? = null,
        val lastKnownAt: String? = null,
    )

    data class Payments(
        val total: Int = 0,
        val amount: Double = 0.0,
        val fees: Double = 0.0,
        val lastPaidAt: String? = null,
    )

    data class Invoices(
        val total: Int = 0,
        val open: Int = 0,
        val openAmount: Double = 0.0,
        val paidAmount: Double = 0.0,
        val lastPaidAt: String? = null,
    )

    val id: String get() = company.id

    /** Revenue tier bucket (matches the tier board). */
    val tier: String
        get() = when {
            // Checked from the highest threshold down so each mrr lands in exactly one bucket,
            // e.g. 10_000 is "growth" and 99.9 is "none". Returned keys must match the keys in
            // tiers.
            subs.mrr >= 100_000 -> "enterprise"
            subs.mrr >= 10_000 -> "growth"
            subs.mrr >= 100 -> "starter"
            else -> "none"
        }

    /** Users to display: the live seat total, else (when no subscription is active) the
     *  last known seats. 0 (blank) when there's no subscription data. */
    val displayedUsers: Int
        get() = when {
            // Live seats win whenever positive, even when active is 0.
            subs.users > 0 -> subs.users
            // Fallback applies only to accounts that had subscriptions (total > 0) but have none
            // active now.
            subs.active == 0 && subs.total > 0 && subs.lastKnownUsers > 0 -> subs.lastKnownUsers
            else -> 0
        }

    /** Billing to display: live interval(s) from active subs, else the last-known billing period. */
    val displayedBilling: String
        get() = when {
            subs.intervals.isNotEmpty() -> billing(subs.intervals)
            // Same fallback rule as displayedUsers. The null check lets lastKnownInterval
            // smart-cast to String.
            subs.active == 0 && subs.total > 0 && subs.lastKnownInterval != null -> billing(listOf(subs.lastKnownInterval))
            else -> "-"
        }

    companion object {
        /**
         * Only "month" and "year" are told apart. Any other interval, e.g. ["week"], reads as
         * "Monthly".
         */
        fun billing(intervals: List<String>): String = when {
            intervals.isEmpty() -> "-"
            "month" in intervals && "year" in intervals -> "Monthly, Yearly"
            "year" in intervals -> "Yearly"
            else -> "Monthly"
        }

        // Canonical tier lanes (key = CustomerSummary.tier).
        val tiers = listOf(
            BoardColumnInfo("enterprise", "Enterprise ($1k+)", "#6366f1", 0),
            BoardColumnInfo("growth", "Growth ($100–$999)", "#11a389", 0),
            BoardColumnInfo("starter", "Starter ($1–$99)", "#d7782c", 0),
            BoardColumnInfo("none", "Trial / None", "#94a3b8", 0),
        )
    }
}
