/*
 * Wraps a comparator and breaks only its ties by the is_current flag, so current entries sort
 * first. Items must be JsonObjects for the casts to succeed.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

class ThenByCurrentComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val order = base.compare(a, b)
        if (order != 0) return order
        val aCurrent = flag(a as JsonObject, "is_current")
        val bCurrent = flag(b as JsonObject, "is_current")
        // Arguments are reversed so true sorts before false. For example, if a is current and b is
        // not, `compareValues(false, true)` gives -1 and a comes first.
        return compareValues(bCurrent, aCurrent)
    }
}
