/*
 * Sorts items in ascending order by the key the selector extracts from each.
 */
package company.thetool.everything.features.contracts

import kotlin.comparisons.compareValues

/**
 * Utility comparator for sorting by extracted values.
 */
class SelectorComparator<T, K : Comparable<K>>(
    private val selector: (T) -> K?,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val keyA = selector(a)
        val keyB = selector(b)
        // compareValues puts a null key before any non-null key, and equal keys yield 0.
        return compareValues(keyA, keyB)
    }
}
