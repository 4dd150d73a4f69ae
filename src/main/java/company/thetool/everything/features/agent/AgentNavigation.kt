package company.thetool.everything.features.agent

/**
 * If path equals the current href, the navigator skips this entry.
 */
data class AgentNavigation(
    /** App route path to open. */
    val path: String,
    val reason: String? = null,
    val newTab: Boolean = false,
    val title: String? = null,
)
