/*
 * Holds one row of flat display data, where isInvite marks whether the row describes an invite.
 */
package company.thetool.everything.features.settings

/**
 * Key, status, name, email, role and joinedAt are required; every id field is nullable.
 */
data class UsersRow(
    val key: String,
    val isInvite: Boolean,
    val status: String,
    val name: String,
    val email: String,
    val avatar: String?,
    val role: String,
    val teamIds: List<String>,
    val teamNames: List<String>,
    val joinedAt: String,
    val isSelf: Boolean,
    val userId: String?,
    val memberId: String?,
    val invitationId: String?,
    val seatPaid: Boolean,
    val locked: Boolean,
    val reportsTo: String?,
    val managerName: String?,
    val department: String?,
)
