/*
 * Builds a member record from an SJ value, reading top-level fields plus a nested profile object,
 * and derives a display name.
 */
package company.thetool.everything.features.settings

data class UsersMember(
    val id: String, val userId: String, val role: String, val seatPaid: Boolean,
    val locked: Boolean, val createdAt: String, val reportsTo: String?,
    val department: String?, val lastSignIn: String?,
    val fullName: String?, val email: String, val avatar: String?,
) {
    /**
     * Falls back to email when fullName is null, so the name is never null.
     */
    val name: String get() = fullName ?: email
    companion object {
        /**
         * Role defaults to "member" when absent; locked is true whenever locked_at yields non-null
         * text.
         */
        fun of(j: SJ): UsersMember =
            UsersMember(j["id"].str, j["user_id"].str, j["role"].string ?: "member",
                j["seat_paid"].isTrue, j["locked_at"].text != null, j["created_at"].str,
                j["reports_to"].text, j["department"].text, j["last_sign_in_at"].text,
                j["profile"]["full_name"].text, j["profile"]["email"].str,
                j["profile"]["avatar_url"].text)
    }
}
