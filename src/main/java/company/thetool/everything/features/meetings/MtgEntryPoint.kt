package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/**
 * Single entry point of a meeting.
 */
@Serializable
data class MtgEntryPoint(
    val entryPointType: String? = null,
    val uri: String? = null,
    val label: String? = null,
)
