package company.thetool.everything.features.insights

/** One turn in the agent pane conversation. */
private data class ReportWidgetAgentTurn(
    val user: Boolean,
    val text: String,
    val applied: Boolean = false,
)
