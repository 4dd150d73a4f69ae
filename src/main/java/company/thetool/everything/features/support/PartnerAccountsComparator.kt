/*
 * Orders partner rows by accounts, largest value first.
 */
package company.thetool.everything.features.support

class PartnerAccountsComparator<T> :Comparator<PartnerRow>by compareByDescending(PartnerRow::accounts)
