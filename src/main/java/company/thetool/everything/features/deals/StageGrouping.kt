package company.thetool.everything.features.deals

/**
 * A [Grouping] source over deals, grouping on [DealRecord.stage].
 */
internal class StageGrouping(
    private val source: Iterable<DealRecord>,
) : Grouping<DealRecord, String> {
    override fun sourceIterator(): Iterator<DealRecord> = source.iterator()

    /**
     * Each aggregation such as eachCount() iterates source again through sourceIterator.
     */
    override fun keyOf(element: DealRecord): String = element.stage
}
