/*
 * Compares J records by name using the injected String comparator.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

class NameComparator(
    private val comparator: Comparator<String>,
) : Comparator<J> {
    override fun compare(
        a: J,
        b: J,
    ): Int {
        // Null text becomes an empty string, and the comparator decides where empty names sort.
        val aName = a.get("name").text ?: ""
        val bName = b.get("name").text ?: ""
        return comparator.compare(aName, bName)
    }
}
