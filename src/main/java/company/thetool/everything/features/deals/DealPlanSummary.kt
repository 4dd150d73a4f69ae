package company.thetool.everything.features.deals

/** A plan attached to a deal — status, current stage, task progress and visitors. */
data class DealPlanSummary(
    val id: String,
    val title: String,
    val status: String?,
    val currentStageTitle: String?,
    val taskTotal: Int,
    val taskDone: Int,
    val visitors: List<Triple<String, String?, Int>>,
)
