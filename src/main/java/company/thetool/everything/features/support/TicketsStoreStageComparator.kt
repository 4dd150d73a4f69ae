/*
 * Orders tickets by each stage's position in the supplied order map.
 */
package company.thetool.everything.features.support

private class TicketsStoreStageComparator(
    private val order: Map<String, Int>,
) : Comparator<TicketRecord> {
    override fun compare(a: TicketRecord, b: TicketRecord): Int =
        (order[a.stage] ?: -1).compareTo(order[b.stage] ?: -1)
}
