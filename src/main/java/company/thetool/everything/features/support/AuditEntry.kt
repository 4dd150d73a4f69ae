/*
 * Holds one audit entry that from builds out of an SJ value, keeping changes as the raw SJ,
 * unparsed.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class AuditEntry(
    val id: String,
    val action: String,
    val createdAt: String?,
    val changes: SJ,
    val actorName: String?,
    val actorAvatarUrl: String?,
) {
    companion object {
        /**
         * The actor name and avatar come from the full_name and avatar_url keys of the nested
         * actor value.
         */
        fun from(j: SJ) = AuditEntry(
            id = idOr(j["id"]), action = j["action"].str,
            createdAt = j["created_at"].text, changes = j["changes"],
            actorName = j["actor"]["full_name"].text, actorAvatarUrl = j["actor"]["avatar_url"].text,
        )
    }
}
