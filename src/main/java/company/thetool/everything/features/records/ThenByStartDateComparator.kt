/*
 * Wraps a comparator and breaks only its ties by the start_date text, in descending string order.
 * A missing date counts as an empty string, so it sorts last.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

class ThenByStartDateComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        var order = base.compare(a, b)
        if (order == 0) {
            val bDate = text(b as JsonObject, "start_date") ?: ""
            val aDate = text(a as JsonObject, "start_date") ?: ""
            // Arguments are reversed for descending order. An empty string is the smallest text,
            // so undated items follow every dated one.
            order = compareValues(bDate, aDate)
        }
        return order
    }
}
