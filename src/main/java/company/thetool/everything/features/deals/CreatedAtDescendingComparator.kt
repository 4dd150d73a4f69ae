package company.thetool.everything.features.deals

/** Compares two [DealRecord]s by [DealRecord.createdAt] — descending, newest first.
 *  ISO-8601 timestamps are assumed to order correctly as strings. */
internal class CreatedAtDescendingComparator : Comparator<DealRecord> {
    /**
     * Arguments are swapped, b before a, to reverse the natural order.
     */
    override fun compare(
        a: DealRecord,
        b: DealRecord,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
