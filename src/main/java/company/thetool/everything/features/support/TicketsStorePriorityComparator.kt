/*
 * Orders tickets by the number TicketPriority.rank gives each priority, lower rank first.
 */
package company.thetool.everything.features.support

internal class TicketsStorePriorityComparator : Comparator<TicketRecord> {
    override fun compare(a: TicketRecord, b: TicketRecord): Int =
        TicketPriority.rank(a.priority).compareTo(TicketPriority.rank(b.priority))
}
