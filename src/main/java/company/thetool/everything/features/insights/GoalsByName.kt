package company.thetool.everything.features.insights

import kotlin.comparisons.compareValues

internal class GoalsByName: Comparator<J> {
	/**
	 * Sorts goals by the name each card shows in ascending order: the goal's "name", else (a bundle's) its metric's label.
	 */
	override fun compare(a: J, b: J): Int = compareValues(shown(a), shown(b))

	private fun shown(g: J) = g.get("goal").get("name").text ?: g.get("metric").get("label").str
}
