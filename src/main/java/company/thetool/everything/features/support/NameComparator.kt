/*
 * Orders CustomerCompany values by name alone, so the result follows whatever string comparator
 * the caller passes in.
 */
package company.thetool.everything.features.support

class NameComparator<T>(
    private val localized: Comparator<String>,
) : Comparator<CustomerCompany> {
    override fun compare(left: CustomerCompany, right: CustomerCompany): Int =
        localized.compare(left.name, right.name)
}
