package company.thetool.everything.features.insights

import kotlin.comparisons.compareValues

/**
 * Descending like the others: b is passed first, so the fastest pace comes first.
 */
internal class GoalsByPaceDescending: Comparator<J> {
	// Falls back to "pct" when a goal has no "pace_pct".
	override fun compare(a: J, b: J): Int = compareValues(b.get("pace_pct").double ?: b.get("pct").num, a.get("pace_pct").double ?: a.get("pct").num)
}
