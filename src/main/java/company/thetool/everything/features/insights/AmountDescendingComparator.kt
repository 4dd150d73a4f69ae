/*
 * Orders entries by their "amount" number, largest first, by swapping compareValues arguments.
 */
package company.thetool.everything.features.insights

import kotlin.comparisons.compareValues

class AmountDescendingComparator : Comparator<J> {
    override fun compare(a: J?, b: J?) =
        compareValues(b!!["amount"].num, a!!["amount"].num)
}
