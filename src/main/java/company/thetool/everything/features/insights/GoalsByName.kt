package company.thetool.everything.features.insights

import kotlin.comparisons.compareValues

internal class GoalsByName: Comparator<J> {
	/**
	 * Sorts goals by their "name" field in ascending order.
	 */
	override fun compare(a: J, b: J): Int = compareValues(a.get("name").str, b.get("name").str)
}
