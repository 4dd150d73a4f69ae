/*
 * Orders entries by their "status" string ascending; both arguments must be non-null.
 */
package company.thetool.everything.features.insights

import kotlin.comparisons.compareValues

class StatusComparator : Comparator<J> {
    override fun compare(a: J?, b: J?) =
        compareValues(a!!["status"].str, b!!["status"].str)
}
