/*
 * Holds one activity entry, which from builds by reading keys out of an SJ value.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class ActivityLog(
    val id: String,
    val action: String,
    val createdAt: String?,
    val actorId: String?,
    val actorName: String? = null,
    val actorAvatarUrl: String? = null,
    val contactName: String? = null,
    val contactImageUrl: String? = null,
) {
    companion object {
        /**
         * actorName and actorAvatarUrl are not read here and keep their null defaults. The contact
         * name and image come from the _contact_name and _contact_image_url keys under metadata.
         */
        fun from(j: SJ) = ActivityLog(
            id = idOr(j["id"]), action = j["action"].str,
            createdAt = j["created_at"].text, actorId = j["actor_id"].text,
            contactName = j["metadata"]["_contact_name"].text,
            contactImageUrl = j["metadata"]["_contact_image_url"].text,
        )
    }
}
