/*
 * Orders goals by value, highest first: arguments are passed as (b, a).
 */
package company.thetool.everything.features.insights

import kotlin.comparisons.compareValues

internal class GoalsByValueDescending: Comparator<J> {
	override fun compare(a: J, b: J): Int = compareValues(b.get("value").num, a.get("value").num)
}
