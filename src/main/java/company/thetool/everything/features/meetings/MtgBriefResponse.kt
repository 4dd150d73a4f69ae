package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/**
 * Response body carrying a brief's text and the time it was generated.
 */
@Serializable
data class MtgBriefResponse(
    val brief: String? = null,
    val briefGeneratedAt: String? = null,
)
