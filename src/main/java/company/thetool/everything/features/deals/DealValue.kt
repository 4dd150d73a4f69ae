package company.thetool.everything.features.deals

/**
 * The deal money model.
 *
 * Every financial metric is derived from a single anchor — the contract's
 * Total Contract Value (TCV):
 *
 *   contractMonths = length × multiplier        (year 12 · half-year 6 · quarter 3 · month 1)
 *   one-time      → isRecurring = false; TCV = value; no recurring metrics
 *   recurring     → mrr = TCV / contractMonths; arr = 12 × mrr; "display value" follows contract length
 */
class DealValue(amount: Double?, billingCycle: String, contractLength: Int?, unit: String?) {
    /** The one number metrics derive from — Total Contract Value. */
    val tcv: Double = amount ?: 0.0

    /** Contract length in months, never less than 1 so we never divide by zero. */
    val contractMonths: Int = months(contractLength, unit)

    /** Any billing cycle other than one-time counts as recurring. */
    val isRecurring: Boolean = billingCycle != "one-time"

    /** Derived monthly revenue (TCV ÷ contract months). 0 for non-recurring. */
    val mrr: Double = if (!isRecurring) 0.0 else tcv / contractMonths

    /** Derived annualized revenue (MRR × 12). 0 for non-recurring. */
    val arr: Double = 12.0 * mrr

    /** The single headline number the value column shows — follows the contract length: one-time →
     * TCV, recurring < 1yr → MRR, recurring === 1yr → ARR, recurring > 1yr → TCV. */
    val displayValue: Double
    val displayLabel: String

    init {
        // Example: TCV 24,000 over 24 months shows TCV 24,000, over 12 months ARR 24,000, and over
        // 6 months MRR 4,000.
        if (billingCycle == "one-time") {
            displayValue = tcv; displayLabel = "One-time"
        } else if (contractMonths < 12) {
            displayValue = mrr; displayLabel = "MRR"
        } else if (contractMonths == 12) {
            displayValue = arr; displayLabel = "ARR"
        } else {
            displayValue = tcv; displayLabel = "TCV"
        }
    }

    /** Selected metric's aggregate from this deal. Non-recurring deals report their TCV for ARR and
     * their TCV spread over the contract months for MRR. */
    fun aggregate(metric: DealMetric): Double = when (metric) {
        DealMetric.TCV -> tcv
        DealMetric.ARR -> if (isRecurring) arr else tcv
        // A one-time 1,200 over 12 contract months reports MRR 100 and ARR 1,200.
        DealMetric.MRR -> if (isRecurring) mrr else tcv / maxOf(1, contractMonths)
    }

    companion object {
        /** Length selector unit → months multiplier. */
        fun months(length: Int?, unit: String?): Int {
            val l = length ?: 1
            // A null length counts as 1 and a null or unrecognized unit as years, so months(null,
            // null) is 12; zero or negative results clamp to 1.
            return when (unit ?: "year") {
                "month" -> maxOf(1, l)
                "quarter" -> maxOf(1, l * 3)
                "half-year" -> maxOf(1, l * 6)
                else -> maxOf(1, l * 12)
            }
        }

        /** How many months one billing-cycle occurrence covers. null for one-time; unknown cycles count as monthly. */
        fun cycleMonths(cycle: String): Int? = when (cycle) {
            "annual" -> 12
            "quarterly" -> 3
            "semi-annual" -> 6
            "one-time" -> null
            else -> 1
        }

        /** Total contract value for a per-cycle rate, rounded to cents. */
        fun tcv(rate: Double, contractMonths: Int, cycleMonths: Int?): Double {
            if (cycleMonths == null || cycleMonths <= 0) return rate // no derivable cycle — keep the rate as given
            // Cycles may be fractional: 6 months on an annual cycle is 0.5, so rate 1,000 gives
            // 500; 24 months quarterly gives 8 cycles.
            val cycles = maxOf(1, contractMonths).toDouble() / cycleMonths
            return Math.round(rate * cycles * 100) / 100.0
        }

        /** Per-cycle rate for a total contract value (the inverse of [tcv]). */
        fun rate(tcv: Double, contractMonths: Int, cycleMonths: Int?): Double {
            if (cycleMonths == null || cycleMonths <= 0) return tcv
            val cycles = maxOf(1, contractMonths).toDouble() / cycleMonths
            if (cycles <= 0) return tcv
            // Both directions round to cents, so a round trip can drift: TCV 100 over 3 monthly
            // cycles gives rate 33.33, which maps back to 99.99.
            return Math.round(tcv / cycles * 100) / 100.0
        }
    }
}
