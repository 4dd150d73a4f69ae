package company.thetool.everything.features.contracts

import kotlin.comparisons.compareValues

/**
 * Utility comparator for sorting by extracted values in descending order.
 */
class DescendingSelectorComparator<T, K : Comparable<K>>(
    private val selector: (T) -> K?,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val keyA = selector(a)
        val keyB = selector(b)
        // The arguments are swapped to reverse the order, so null keys sort last here.
        return compareValues(keyB, keyA)
    }
}
