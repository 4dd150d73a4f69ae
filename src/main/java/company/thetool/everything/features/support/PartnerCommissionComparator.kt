/*
 * Orders partner rows by commission, largest value first.
 */
package company.thetool.everything.features.support

class PartnerCommissionComparator<T> :Comparator<PartnerRow>by compareByDescending(PartnerRow::commission)
