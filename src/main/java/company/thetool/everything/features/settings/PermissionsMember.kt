/*
 * Maps a member record from an SJ node, taking ids, role and lock flag from the top level and
 * name, email and avatar from the nested profile.
 */
package company.thetool.everything.features.settings

data class PermissionsMember(
    val id: String,
    val userId: String,
    val role: String,
    val locked: Boolean,
    val profileId: String?,
    val fullName: String?,
    val email: String,
    val avatar: String?,
) {
    val name: String get() = fullName ?: email
    /**
     * Exactly owner or admin count; the member default does not.
     */
    val isAdmin: Boolean get() = role == "owner" || role == "admin"
    companion object {
        fun of(j: SJ) = PermissionsMember(
            id = j["id"].str,
            userId = j["userId"].str,
            role = j["role"].string ?: "member",
            locked = j["locked"].isTrue,
            profileId = j["permissionProfileId"].text,
            fullName = j["profile"]["full_name"].text,
            email = j["profile"]["email"].str,
            avatar = j["profile"]["avatar_url"].text,
        )
    }
}
