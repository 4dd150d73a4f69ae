package company.thetool.everything.features.agent

import kotlinx.serialization.Serializable

/**
 * Reference to an item mentioned in an agent run; every field is optional.
 */
@Serializable
data class AgentRunMention(
    val id: String? = null,
    val name: String? = null,
    val token: String? = null,
    val kind: String? = null,
    val recordType: String? = null,
    val href: String? = null,
    val domain: String? = null,
    val imageUrl: String? = null,
)
