/*
 * Orders values by TicketStage sortOrder; casting makes non-stage values throw.
 */
package company.thetool.everything.features.support

class SupportServiceStagesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as TicketStage).sortOrder, (b as TicketStage).sortOrder)
}
