/*
 * Holds one member's usage limits and current usage, with each field built from the matching key
 * of a server record.
 */
package company.thetool.everything.features.settings

/** One member's usage limits and usage, parsed from the server JSON by [from]. */
internal data class MemberLimit(
    val id: String,
    val name: String,
    val email: String?,
    val avatar: String?,
    val locked: Boolean,
    val weeklyLimit: Int?,
    val monthlyLimit: Int?,
    val weeklyUsed: Int,
    val monthlyUsed: Int,
) {
    companion object {
        /**
         * Missing limits stay null, but missing usage counts become 0 and a missing name becomes
         * "Member", so the usage fields and the name are never null.
         */
        fun from(j: SJ) = MemberLimit(
            id = j["user_id"].str,
            name = j["name"].text ?: "Member",
            email = j["email"].text,
            avatar = j["avatar_url"].text,
            locked = j["locked"].isTrue,
            weeklyLimit = j["weekly_limit"].int,
            monthlyLimit = j["monthly_limit"].int,
            weeklyUsed = j["weekly_used"].int ?: 0,
            monthlyUsed = j["monthly_used"].int ?: 0,
        )
    }
}
