/*
 * Orders J values ascending by their integer sort_order; equal sort_order values compare as ties.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

internal class SortOrderComparator : Comparator<J> {
    override fun compare(o1: J, o2: J): Int {
        val a = o1.get("sort_order").getInt()
        val b = o2.get("sort_order").getInt()
        return a.compareTo(b)
    }
}
