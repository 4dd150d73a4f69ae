package company.thetool.everything.features.deals

/** Compares two [DealRecord]s by [DealRecord.amount] in descending order (highest first).
 *  Null amounts are treated as 0. */
internal class AmountDescendingComparator : Comparator<DealRecord> {
    /**
     * Swapped arguments give descending order, and a null amount ties with 0.0.
     */
    override fun compare(
        a: DealRecord,
        b: DealRecord,
    ): Int = compareValues(b.amount ?: 0.0, a.amount ?: 0.0)
}
