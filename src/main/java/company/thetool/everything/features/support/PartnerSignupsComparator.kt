/*
 * Orders partner rows by signups, largest value first.
 */
package company.thetool.everything.features.support

class PartnerSignupsComparator<T> :Comparator<PartnerRow>by compareByDescending(PartnerRow::signups)
