/*
 * Orders partner rows by intros, largest value first.
 */
package company.thetool.everything.features.support

class PartnerIntrosComparator<T> :Comparator<PartnerRow>by compareByDescending(PartnerRow::intros)
