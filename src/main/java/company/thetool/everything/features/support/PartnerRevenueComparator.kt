/*
 * Orders partner rows by revenue, largest value first.
 */
package company.thetool.everything.features.support

class PartnerRevenueComparator<T> :Comparator<PartnerRow>by compareByDescending(PartnerRow::revenue)
