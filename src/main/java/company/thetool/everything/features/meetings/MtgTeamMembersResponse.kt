/*
 * Holds a decoded team-members reply, and members stays null when the field is absent.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgTeamMembersResponse(
    val members: List<MtgTeamMember>? = null,
)
