/*
 * Orders customers ascending by a selected comparable value; compareValues puts a null selection
 * before any non-null one.
 */
package company.thetool.everything.features.support

import kotlin.comparisons.compareValues

internal class SelectorComparator<T>(
    private val selector: (CustomerSummary) -> Comparable<*>?,
) : Comparator<CustomerSummary> {
    override fun compare(a: CustomerSummary, b: CustomerSummary): Int {
        return compareValues(
            selector(a),
            selector(b),
        )
    }
}
