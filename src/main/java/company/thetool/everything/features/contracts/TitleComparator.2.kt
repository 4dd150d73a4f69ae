/*
 * Orders J records by title, delegating the string ordering to the supplied comparator.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

class TitleComparator(
    private val comparator: Comparator<String>,
) : Comparator<J> {
    override fun compare(
        a: J,
        b: J,
    ): Int {
        // Missing title text becomes an empty string before the comparison.
        val aTitle = a.get("title").text ?: ""
        val bTitle = b.get("title").text ?: ""
        return comparator.compare(aTitle, bTitle)
    }
}
