/*
 * Orders partner rows by name only, using the supplied string comparator, which decides direction.
 */
package company.thetool.everything.features.support

class PartnerNameComparator<T>(val comparator: Comparator<in String>) :Comparator<PartnerRow> {
    override fun compare(left: PartnerRow, right: PartnerRow): Int = comparator.compare(left.name, right.name)
}
