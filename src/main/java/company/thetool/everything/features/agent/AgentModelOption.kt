/*
 * Immutable holder for one model choice; efforts stays null unless supplied.
 */
package company.thetool.everything.features.agent

data class AgentModelOption(
    val value: String,
    val label: String,
    val tagline: String,
    val efforts: List<String>? = null,
)
