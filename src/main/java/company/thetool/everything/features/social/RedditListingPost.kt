/*
 * Turns one post object from a Reddit listing into an immutable record, or null when the object
 * has no id. The companion's from reads every field with org.json opt getters, so missing fields
 * become empty strings, zero or false instead of throwing. The image URL falls back through three
 * sources in turn: a link ending in an image extension, the first media_metadata entry, then the
 * preview image.
 */
package company.thetool.everything.features.social

import java.time.Instant
import java.util.Locale

import org.json.JSONObject

/**
 * A single post parsed from a Reddit listing JSON object.
 */
data class RedditListingPost(
    val id: String,
    val subreddit: String,
    val title: String,
    val selftext: String,
    val author: String,
    val permalink: String,           // absolute https://www.reddit.com/r/.../...
    val linkUrl: String?,            // set when the post is a link (not a self post)
    val imageUrl: String?,           // image URL if available
    val videoPoster: String?,        // post.preview.images[0].source.url for is_video
    val score: Int,
    val numComments: Int,
    val createdAt: Instant?,
    val flair: String?,
    val over18: Boolean,
) {
    companion object {
        fun from(d: JSONObject): RedditListingPost? {
            // Without an id the post is unusable, so ifEmpty returns null from the whole function.
            val id = d.optString("id").ifEmpty { return null }
            val isSelf = d.optBoolean("is_self", false)
            val url = d.optString("url").takeIf { it.isNotEmpty() }
            // Walks preview.images[0].source.url; any missing level yields null, and an empty
            // string also counts as absent.
            val preview = d.optJSONObject("preview")
                ?.optJSONArray("images")
                ?.optJSONObject(0)
                ?.optJSONObject("source")
                ?.optString("url")
                ?.takeIf { it.isNotEmpty() }
            val mediaMetadata = d.optJSONObject("media_metadata")
            // Takes the first key, in the order keys() yields them, whose item has a non-empty
            // s.u; keys without an object or that field are skipped.
            val mediaImage = mediaMetadata?.let { mm ->
                mm.keys().asSequence().mapNotNull { k ->
                    val item = mm.optJSONObject(k) ?: return@mapNotNull null
                    item.optJSONObject("s")?.optString("u")?.takeIf { it.isNotEmpty() }
                }.firstOrNull()
            }
            // The extension check is case-insensitive, so a link ending in .JPG matches, but one
            // with a query after the extension, such as a.png?w=640, does not.
            val imageUrl = url?.takeIf {
                it.lowercase(Locale.ROOT).let { u ->
                    u.endsWith(".jpg") || u.endsWith(".jpeg") || u.endsWith(".png") ||
                        u.endsWith(".gif") || u.endsWith(".webp")
                }
            } ?: mediaImage ?: if (d.optBoolean("is_video", false)) null else preview
            // For a video, the preview becomes the poster instead of imageUrl's last fallback.
            val videoPoster = if (d.optBoolean("is_video", false)) preview else null
            // created_utc is missing as NaN, giving null, and fractional seconds are truncated by
            // toLong. A link_flair_text of the literal string null is dropped along with empty
            // text.
            return RedditListingPost(
                id = id,
                subreddit = d.optString("subreddit").lowercase(Locale.ROOT),
                title = d.optString("title"),
                selftext = d.optString("selftext"),
                author = d.optString("author").ifEmpty { "[deleted]" },
                permalink = "https://www.reddit.com" + d.optString("permalink"),
                linkUrl = if (isSelf) null else url,
                imageUrl = imageUrl,
                videoPoster = videoPoster,
                score = d.optInt("score", 0),
                numComments = d.optInt("num_comments", 0),
                createdAt = d.optDouble("created_utc").takeIf { !it.isNaN() }
                    ?.let { Instant.ofEpochSecond(it.toLong()) },
                flair = d.optString("link_flair_text").takeIf { it.isNotEmpty() && it != "null" },
                over18 = d.optBoolean("over_18", false),
            )
        }
    }
}
