/*
 * Orders goals by target, largest first; b is compared before a.
 */
package company.thetool.everything.features.insights

import kotlin.comparisons.compareValues

internal class GoalsByTargetDescending: Comparator<J> {
	override fun compare(a: J, b: J): Int = compareValues(b.get("target").num, a.get("target").num)
}
