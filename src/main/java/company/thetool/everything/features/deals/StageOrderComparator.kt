package company.thetool.everything.features.deals

/** Compares two [DealRecord]s by their stage's position in [order] — ascending.
 *  Stages not present in [order] sort last (treated as sort key 99). */
internal class StageOrderComparator(
    private val order: Map<String, Int>,
) : Comparator<DealRecord> {
    /**
     * All stages absent from order share key 99 and compare equal to each other.
     */
    override fun compare(
        a: DealRecord,
        b: DealRecord,
    ): Int = compareValues(order[a.stage] ?: 99, order[b.stage] ?: 99)
}
