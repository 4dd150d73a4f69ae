/*
 * Orders partner rows by deals, largest value first.
 */
package company.thetool.everything.features.support

class PartnerDealsComparator<T> :Comparator<PartnerRow>by compareByDescending(PartnerRow::deals)
