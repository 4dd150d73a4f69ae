package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J

/** A workspace member with an optional name, email and avatar. */
data class SeqMember(
    val id: String,
    val fullName: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
) {
    /** Best display string: full name, else email, else empty. */
    val display: String get() = fullName?.takeIf { it.isNotEmpty() } ?: email ?: ""

    companion object {
        fun of(j: J): SeqMember? {
            // A missing id yields null rather than a member; name, email and avatar may each be
            // absent.
            val id = j["id"].text ?: return null
            return SeqMember(
                id = id,
                fullName = j["full_name"].text,
                email = j["email"].text,
                avatarUrl = j["avatar_url"].text,
            )
        }
    }
}
