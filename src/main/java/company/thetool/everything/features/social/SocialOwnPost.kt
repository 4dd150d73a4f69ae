/*
 * Turns one JSON object describing one of the user's own social posts into an immutable record.
 * Absent fields get defaults. The companion's from reads the top-level fields plus the nested
 * metrics, author and link_stats objects. The at property gives each post a single non-null
 * timestamp.
 */
package company.thetool.everything.features.social

import company.thetool.everything.data.Dates
import company.thetool.everything.data.int_
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import java.time.Instant
import kotlinx.serialization.json.JsonObject

data class SocialOwnPost(
    val id: String,
    val content: String,
    val status: String,
    val platform: String,
    val scheduledAt: Instant?,
    val publishedAt: Instant?,
    val createdAt: Instant?,
    val linkedinUrn: String?,
    val url: String?,
    val xPostId: String?,
    val subreddit: String?,
    val likes: Int,
    val comments: Int,
    val views: Int,
    val authorName: String?,
    val authorAvatar: String?,
    val linkId: String?,
    val linkClicks: Int,
    val linkUnique: Int,
) {
    /**
     * Takes the first non-null of published, scheduled and created, in that order. If all three
     * are null it falls back to EPOCH, so a caller always gets an Instant. For example, a draft
     * with only createdAt uses createdAt.
     */
    val at: Instant get() = publishedAt ?: scheduledAt ?: createdAt ?: java.time.Instant.EPOCH

    companion object {
        fun from(j: JsonObject): SocialOwnPost {
            // Each nested object is fetched once and read for several fields below. A missing
            // count becomes 0.
            val metrics = j.obj("metrics")
            val author = j.obj("author")
            val linkStats = j.obj("link_stats")
            // A post without an id gets a fresh random UUID, so parsing the same id-less JSON
            // twice yields different ids. The url field takes the LinkedIn URL first, then X, then
            // Reddit.
            return SocialOwnPost(
                id = j.str("id") ?: java.util.UUID.randomUUID().toString(),
                content = j.str("content").orEmpty(),
                status = j.str("status") ?: "draft",
                platform = j.str("platform") ?: "linkedin",
                scheduledAt = Dates.parse(j.str("scheduled_at")),
                publishedAt = Dates.parse(j.str("published_at")),
                createdAt = Dates.parse(j.str("created_at")),
                linkedinUrn = j.str("linkedin_post_urn"),
                url = j.str("linkedin_post_url") ?: j.str("x_post_url") ?: j.str("reddit_post_url"),
                xPostId = j.str("x_post_id"),
                subreddit = j.str("reddit_subreddit"),
                likes = metrics.int_("likes") ?: 0,
                comments = metrics.int_("comments") ?: 0,
                views = metrics.int_("views") ?: 0,
                authorName = author.str("full_name"),
                authorAvatar = author.str("avatar_url"),
                linkId = linkStats.str("link_id"),
                linkClicks = linkStats.int_("clicks") ?: 0,
                linkUnique = linkStats.int_("unique") ?: 0,
            )
        }
    }
}
