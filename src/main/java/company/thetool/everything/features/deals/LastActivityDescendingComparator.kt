package company.thetool.everything.features.deals

/** Compares two [DealRecord]s by [DealRecord.lastActivityAt] in descending order
 *  (most recent activity first). Deals with no last-activity timestamp sort last.
 *  ISO-8601 timestamps are assumed to order correctly as strings, as with
 *  [CreatedAtDescendingComparator]. */
internal class LastActivityDescendingComparator : Comparator<DealRecord> {
    /**
     * Null becomes "", which precedes every non-empty string, so after the swap it lands last.
     */
    override fun compare(
        a: DealRecord,
        b: DealRecord,
    ): Int = compareValues(b.lastActivityAt ?: "", a.lastActivityAt ?: "")
}
