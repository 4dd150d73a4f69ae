/*
 * Sorts tickets by creation time, earliest first.
 */
package company.thetool.everything.features.support

import java.time.Instant

internal class TicketsStoreCreatedComparator : Comparator<TicketRecord> {
    override fun compare(a: TicketRecord, b: TicketRecord): Int {
        // A null from SupportFormat.instant falls back to the epoch, so those tickets sort first.
        val ax = SupportFormat.instant(a.createdAt) ?: Instant.EPOCH
        val bx = SupportFormat.instant(b.createdAt) ?: Instant.EPOCH
        return ax.compareTo(bx)
    }
}
