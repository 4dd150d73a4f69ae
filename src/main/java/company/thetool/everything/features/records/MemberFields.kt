package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** The member's user id, falling back to the row's own id. */
val JsonObject.memberId get() = text("user_id") ?: id

/** The nested "profile" object of a member row, if present. */
val JsonObject.memberProfile: JsonObject? get() = row("profile")

/** Display name: profile name, profile e-mail, then the row's own name or e-mail. */
val JsonObject.memberName: String
    get() = memberProfile?.text("full_name")
        ?: memberProfile?.text("email")
        ?: text("full_name")
        ?: text("email")
        ?: "Member"

/** Avatar URL from the profile, falling back to the row itself. */
val JsonObject.memberAvatar: String?
    get() = memberProfile?.text("avatar_url") ?: text("avatar_url")

/**
 * Typed as JsonElement rather than JsonNull, so it fits where a JsonElement is expected without
 * the narrower type being inferred.
 */
val JsonNullValue: JsonElement = JsonNull
