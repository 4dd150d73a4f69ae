package company.thetool.everything.features.insights

/** One labelled x position and its value. */
data class InsightPoint(val index: Int, val label: String, val value: Double)
