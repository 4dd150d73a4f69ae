package company.thetool.everything.features.deals

/**
 * Compares two [DealRecord]s by their position in the stage — ascending
 * [DealRecord.sortOrder].
 */
internal class DealSortOrderComparator : Comparator<DealRecord> {
    /**
     * Equal sortOrder values return 0, so a stable sort keeps their input order.
     */
    override fun compare(
        a: DealRecord,
        b: DealRecord,
    ): Int = compareValues(a.sortOrder, b.sortOrder)
}
