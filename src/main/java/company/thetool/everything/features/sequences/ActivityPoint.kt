package company.thetool.everything.features.sequences

/**
 * One labelled point of activity data.
 *
 * [label] is the text shown for this point. [values] maps a key to its count.
 */
internal data class ActivityPoint(
    val label: String,
    val values: Map<String, Int>,
)
