package company.thetool.everything.features.meetings

/** One selected invitee: always an email; display name and image are optional. */
data class MtgInvitee(
    val email: String,
    val displayName: String? = null,
    val imageUrl: String? = null,
)
