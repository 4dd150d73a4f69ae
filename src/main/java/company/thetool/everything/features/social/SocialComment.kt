/*
 * Models one social comment or reply, linked into its thread through parentKey. The companion
 * builds it either from a JSON reply object or as a local entry for text the user has just posted.
 */
package company.thetool.everything.features.social

import company.thetool.everything.data.Dates
import company.thetool.everything.data.int_
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject

data class SocialComment(
    val id: String,
    val urn: String?,
    val key: String,
    val parentKey: String?,             // reply-thread parent link
    val name: String?,
    val headline: String?,
    val handle: String?,
    val picture: String?,               // avatar
    val text: String,
    val at: Instant?,
    val likes: Int,
    val repliesCount: Int = 0,
    val profileUrl: String?,
    val profileUrn: String? = null,
    val vanity: String? = null,
    val viewerReaction: String? = null,
) {
    companion object {
        fun xReply(j: JsonObject): SocialComment {
            val au = obj(j, "author")
            val h = str(au, "handle")
            // Without a JSON id, id falls back to a random UUID while key becomes empty, so the
            // two can differ. Missing content gives empty text and missing likes give 0.
            // profileUrl is set only when a handle exists.
            return SocialComment(str(j, "id") ?: UUID.randomUUID().toString(), null, str(j, "id") ?: "", str(j, "parent_id"),
                str(au, "name"), null, h, str(au, "avatar_url"), str(j, "content") ?: "", Dates.parse(str(j, "posted_at")),
                int_(obj(j, "metrics"), "likes") ?: 0, profileUrl = h?.let { "https://x.com/$it" })
        }

        // optimistic local mine
        fun mineX(text: String, parent: String): SocialComment {
            // One mine-prefixed UUID string serves as both id and key, and likes start at 0.
            val s = "mine-${UUID.randomUUID()}"
            return SocialComment(s, null, s, parent, "You", null, null, null, text, Instant.now(), 0, profileUrl = null)
        }
    }
}
