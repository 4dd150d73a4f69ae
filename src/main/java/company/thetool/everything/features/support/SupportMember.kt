package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** An org member as offered for @-mentions. */
data class SupportMember(
    val userId: String,
    val name: String?,
    val avatarUrl: String?,
    val email: String?,
) {
    /** Display name, falling back to "Teammate" when the member has none. */
    val display: String get() = name ?: "Teammate"
    companion object {
        fun from(j: SJ): SupportMember? {
            // A member whose "profile" is missing or not an object yields null, so callers can
            // drop it instead of listing a blank teammate.
            val profile = j.get("profile").takeIf { it.isObject } ?: return null
            return SupportMember(
                userId = j.get("user_id").str,
                name = profile.get("full_name").text,
                avatarUrl = profile.get("avatar_url").text,
                email = profile.get("email").text,
            )
        }
    }
}
