package company.thetool.everything.features.growth

import org.json.JSONObject

/**
 * One company's group of people, filled up to [target].
 *
 * [failedTiers] counts how many tiers failed for this group.
 */
class ProspectWaterfallGroup(
    val company: ProspectCompanyPick,
    val target: Int,
) {
    val people = mutableListOf<Pair<JSONObject, Int>>()
    var failedTiers = 0
    val added = mutableListOf<Int>()
    /**
     * Recomputed on each read. A target of 0 or less counts as filled from the start.
     */
    val filled get() = people.size >= target
}
