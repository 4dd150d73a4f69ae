/*
 * Sorts tickets by subject, ignoring case by lowercasing both sides.
 */
package company.thetool.everything.features.support

private class TicketsStoreSubjectComparator : Comparator<TicketRecord> {
    override fun compare(a: TicketRecord, b: TicketRecord): Int =
        a.subject.lowercase().compareTo(b.subject.lowercase())
}
