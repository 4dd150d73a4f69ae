package company.thetool.everything.features.agent

/**
 * One tool call, normalised to what the chat header and tool log show.
 */
data class AgentToolCall(
    val id: String?,
    val label: String, // short, human ("search notes", "open doc")
    val detail: String?, // query / tool name, shown in the log
    val workspace: Boolean, // changes the visible workspace — presented as navigation
    val search: Boolean = false,
    val failed: Boolean = false,
    val pending: Boolean = false, // no result yet
)
