/*
 * Orders customers descending by a selected value by swapping the compareValues arguments, so null
 * selections sort last.
 */
package company.thetool.everything.features.support

import kotlin.comparisons.compareValues

internal class SelectorDescendingComparator<T>(
    private val selector: (CustomerSummary) -> Comparable<*>?,
) : Comparator<CustomerSummary> {
    override fun compare(a: CustomerSummary, b: CustomerSummary): Int {
        return compareValues(
            selector(b),
            selector(a),
        )
    }
}
