/*
 * Orders goals by their pct, largest first, by swapping compareValues arguments.
 */
package company.thetool.everything.features.insights

import kotlin.comparisons.compareValues

internal class GoalsByPctDescending: Comparator<J> {
	override fun compare(a: J, b: J): Int = compareValues(b.get("pct").num, a.get("pct").num)
}
