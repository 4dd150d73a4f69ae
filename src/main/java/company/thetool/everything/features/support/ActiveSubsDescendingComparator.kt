/*
 * Orders customers by active subscription count, highest first, by passing b before a.
 */
package company.thetool.everything.features.support

import kotlin.comparisons.compareValues

private class ActiveSubsDescendingComparator<T> : Comparator<CustomerSummary> {
    override fun compare(a: CustomerSummary, b: CustomerSummary): Int =
        compareValues(b.subs.active, a.subs.active)
}
