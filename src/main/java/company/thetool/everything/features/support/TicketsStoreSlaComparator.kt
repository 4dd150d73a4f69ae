/*
 * Orders tickets by SLA due time, soonest first, comparing epoch milliseconds.
 */
package company.thetool.everything.features.support

internal class TicketsStoreSlaComparator : Comparator<TicketRecord> {
    override fun compare(a: TicketRecord, b: TicketRecord): Int {
        // Tickets with no SLA sink to the bottom.
        val ax = SupportFormat.instant(a.slaDueAt)?.toEpochMilli() ?: Long.MAX_VALUE
        // Two tickets without a due time compare equal.
        val bx = SupportFormat.instant(b.slaDueAt)?.toEpochMilli() ?: Long.MAX_VALUE
        return ax.compareTo(bx)
    }
}
