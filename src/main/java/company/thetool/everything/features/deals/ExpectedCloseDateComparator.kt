package company.thetool.everything.features.deals

/** Compares two [DealRecord]s by [DealRecord.expectedCloseDate] — ascending, soonest
 *  close date first. Deals with no close date sort last (treated as sort key "9999",
 *  which lexicographically follows any ISO-8601 date). */
internal class ExpectedCloseDateComparator : Comparator<DealRecord> {
    /**
     * Plain string comparison, so close dates must share one zero-padded format to order by time.
     */
    override fun compare(
        a: DealRecord,
        b: DealRecord,
    ): Int = compareValues(a.expectedCloseDate ?: "9999", b.expectedCloseDate ?: "9999")
}
