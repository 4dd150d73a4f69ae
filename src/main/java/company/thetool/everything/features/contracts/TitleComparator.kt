/*
 * Orders J values by their "title" text, using a caller-supplied string comparator.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

internal class TitleComparator(private val comparator: Comparator<String>) : Comparator<J> {
    override fun compare(
        a: J,
        b: J,
    ): Int {
        // A null title text becomes "", so it compares as equal to an empty title.
        val av = a.get("title").text ?: ""
        val bv = b.get("title").text ?: ""
        return comparator.compare(av, bv)
    }
}
