package company.thetool.everything.features.deals

/** Compares two [DealRecord]s by their priority's position in [DealsStore.priorityOrder] —
 *  ascending. Priorities not present in that order sort last (treated as sort key 99). */
internal class PriorityOrderComparator : Comparator<DealRecord> {
    /**
     * Reads DealsStore.priorityOrder on every comparison, so it must not change during a sort.
     */
    override fun compare(
        a: DealRecord,
        b: DealRecord,
    ): Int =
        compareValues(
            DealsStore.priorityOrder[a.priority] ?: 99,
            DealsStore.priorityOrder[b.priority] ?: 99,
        )
}
