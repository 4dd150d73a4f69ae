/*
 * Extends a previous customer ordering: only when it reports a tie does the customer with the
 * higher MRR come first.
 */
package company.thetool.everything.features.support

import kotlin.comparisons.compareValues

private class MrrDescendingTieBreaker<T>(
    private val previous: Comparator<CustomerSummary>,
) : Comparator<CustomerSummary> {
    override fun compare(a: CustomerSummary, b: CustomerSummary): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) {
            previousResult
        } else {
            // Arguments are swapped so larger MRR sorts earlier.
            compareValues(b.subs.mrr, a.subs.mrr)
        }
    }
}
