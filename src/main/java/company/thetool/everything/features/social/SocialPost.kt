/*
 * Holds one social post as an immutable value and builds it from two JSON shapes: a general post
 * object through from, and a recent-post item through recent, which fixes source to internal and
 * kind to person and zeroes every metric. Derived getters compute grouping and dedupe keys, the
 * platform's url, and the URN that replies and reactions should target, falling from the activity
 * id to the ugc urn to any urn:li: id. When the input has no id, each parse draws a fresh random
 * UUID, so parsing the same input twice gives different ids.
 */
package company.thetool.everything.features.social

import company.thetool.everything.data.Dates
import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.int_
import company.thetool.everything.data.objects
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/** One LinkedIn or X post, internal or external. */
data class SocialPost(
    val id: String,
    val source: String,
    val kind: String,
    val platform: String,
    val content: String,
    val postedAt: Instant?,
    val linkedinUrl: String?,
    val xUrl: String?,
    val ugcUrn: String?,
    val socialDetailUrn: String?,
    val media: List<JsonObject>,
    val reshared: JsonObject?,
    val likes: Int,
    val comments: Int,
    val reposts: Int,
    val views: Int,
    val isTarget: Boolean,
    val authorId: String?,
    val authorName: String?,
    val authorAvatar: String?,
    val authorHeadline: String?,
    val authorHandle: String?,
    val verified: Boolean,
) {
    /** Key that groups posts by author. */
    val authorKey: String get() = "$source|$kind|${authorId ?: authorName ?: "_"}"

    /** Same person + same opening text ⇒ treat as one (cross-source dedupe). */
    val dedupeKey: String
        get() = "${authorId ?: authorName ?: ""}|${content.trim().take(120)}"

    /**
     * Any platform other than exactly "x", including an unexpected value, gives linkedinUrl, so an
     * x post with only a LinkedIn url yields null.
     */
    val url: String? get() = if (platform == "x") xUrl else linkedinUrl

    /** The post's `urn:li:activity:` id, if it has one. */
    val activityUrn: String?
        get() = id.takeIf { it.startsWith("urn:li:activity:") }

    /**
     * An explicit ugcUrn wins; otherwise the id is used only when it is some urn:li: id, so a UUID
     * id gives null.
     */
    val threadUrn: String?
        get() = ugcUrn ?: id.takeIf { it.startsWith("urn:li:") }

    /** The URN a reply/react targets: the activity urn, falling back to the thread urn. */
    val reactionThread: String? get() = activityUrn ?: threadUrn

    companion object {
        /** Parses a post object; [forced], when set, overrides its source. */
        fun from(j: JsonObject, forced: String? = null): SocialPost {
            // Read once so the handle fallback below sees the same defaulted value; a missing
            // platform counts as linkedin, so vanity is then never used as the handle.
            val platform = j.str("platform") ?: "linkedin"
            val a = j.obj("author")
            // Every metric the lookup does not yield becomes 0, so the counts are never null.
            val m = j.obj("metrics")
            // The source is forced first, then the object's own value, then "external"; isTarget
            // and verified are true only when the field is exactly true.
            return SocialPost(
                id = j.str("id") ?: UUID.randomUUID().toString(),
                source = forced ?: j.str("source") ?: "external",
                kind = j.str("kind") ?: "person",
                platform = platform,
                content = j.str("content") ?: "",
                postedAt = Dates.parse(j.str("posted_at")),
                linkedinUrl = j.str("linkedin_post_url"),
                xUrl = j.str("x_post_url"),
                ugcUrn = j.str("ugc_post_urn"),
                socialDetailUrn = j.str("social_detail_urn"),
                media = j.arr("media").objects(),
                reshared = j["reshared_post"] as? JsonObject,
                likes = m.int_("likes") ?: 0,
                comments = m.int_("comments") ?: 0,
                reposts = m.int_("reposts") ?: 0,
                views = m.int_("views") ?: 0,
                isTarget = j.bool("is_target_account") == true,
                authorId = a.str("id"),
                authorName = a.str("name"),
                authorAvatar = a.str("avatar_url"),
                authorHeadline = a.str("headline"),
                authorHandle = a.str("handle") ?: if (platform == "x") a.str("vanity") else null,
                verified = a.bool("verified") == true,
            )
        }

        /** A your-recent-posts item, normalized. */
        fun recent(rp: JsonObject): SocialPost {
            val url = rp.str("x_post_url")
            // The id gets the social- prefix, so it never starts with urn:li: and activityUrn is
            // always null; reactionThread therefore falls back to ugcUrn, which is filled from
            // linkedin_post_urn.
            return SocialPost(
                id = "social-${rp.str("id") ?: UUID.randomUUID()}",
                source = "internal", kind = "person",
                platform = if (rp.str("platform") == "x") "x" else "linkedin",
                content = rp.str("content") ?: "",
                postedAt = Dates.parse(rp.str("published_at")),
                linkedinUrl = rp.str("linkedin_post_url"),
                xUrl = url,
                ugcUrn = rp.str("linkedin_post_urn"),
                socialDetailUrn = null, media = emptyList(), reshared = null,
                likes = 0, comments = 0, reposts = 0, views = 0, isTarget = false,
                authorId = rp.obj("author").str("id"),
                authorName = rp.obj("author").str("name"),
                authorAvatar = rp.obj("author").str("avatar_url"),
                authorHeadline = null,
                authorHandle = url?.let { Regex("x\\.com/([^/]+)/status/", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) },
                verified = false,
            )
        }
    }
}
