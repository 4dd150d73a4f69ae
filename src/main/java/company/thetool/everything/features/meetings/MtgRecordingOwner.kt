/*
 * Serializable recording owner; each field decodes to null when absent, and full_name and
 * avatar_url map to camelCase properties.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MtgRecordingOwner(
    val id: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
