/*
 * Holds one shortened link decoded by the companion's from. The companion also provides display
 * helpers: one shortens destination URLs, one maps source keys to labels, and one copies a URL and
 * confirms it with a toast. The name and shortDisplay properties derive row text from the stored
 * fields, with name using display.
 */
package company.thetool.everything.features.growth

import android.content.Context
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.copyToClipboard
import java.net.URI

/** A shortened link, decoded from a JSON object. */
data class LinkItem(
    val id: String,
    val title: String,
    val slug: String,
    val shortUrl: String,
    val destination: String,
    val source: String?,
    val campaign: String?,
    val appendUtm: Boolean,
    val clicks: Int,
    val unique: Int,
    val archived: Boolean,
    val contactName: String?,
) {
    companion object {
        /**
         * Missing append_utm defaults to true and missing counts default to 0; archived is true
         * whenever archived_at is not null.
         */
        fun from(j: SJ) = LinkItem(
            id = j["id"].str,
            title = j["title"].str,
            slug = j["slug"].str,
            shortUrl = j["short_url"].str,
            destination = j["destination_url"].str,
            source = j["source"].text,
            campaign = j["campaign"].text,
            appendUtm = j["append_utm"].bool ?: true,
            clicks = j["click_count"].int ?: 0,
            unique = j["unique_click_count"].int ?: 0,
            archived = !j["archived_at"].isNull,
            contactName = j["contact_name"].text,
        )

        /** "example.com/path" for the destination subtitle. */
        fun display(url: String): String {
            val uri = runCatching { URI(url) }.getOrNull() ?: return url
            val host = uri.host?.removePrefix("www.") ?: return url
            val path = uri.path
            return if (path.isNullOrEmpty() || path == "/") host else host + path
        }

        val sources: List<Pair<String, String>> = listOf(
            "linkedin" to "LinkedIn", "x" to "X", "reddit" to "Reddit",
            "facebook" to "Facebook", "instagram" to "Instagram", "youtube" to "YouTube",
            "newsletter" to "Newsletter", "email" to "Email", "other" to "Other",
        )

        fun sourceLabel(key: String?): String {
            if (key.isNullOrEmpty()) return "Direct"
            // Lookup order is the sources list, then the extra map, then the raw key, so "github"
            // gives "GitHub" and an unknown "tiktok" stays "tiktok".
            return sources.firstOrNull { it.first == key }?.second ?: extra[key] ?: key
        }

        private val extra = mapOf(
            "google" to "Google", "bing" to "Bing", "hackernews" to "Hacker News",
            "producthunt" to "Product Hunt", "github" to "GitHub", "slack" to "Slack",
            "whatsapp" to "WhatsApp", "telegram" to "Telegram", "direct" to "Direct",
        )

        /**
         * The toast is shown after the clipboard write returns.
         */
        fun copy(context: Context, url: String) {
            copyToClipboard(context, url)
            GrowthToasts.show("Copied")
        }
    }

    /** Resolved display name — falls back to the displayed destination when no title is set. */
    val name: String get() = title.ifEmpty { display(destination) }

    /** The short URL, stripped of scheme, shown in the row. */
    val shortDisplay: String get() = shortUrl.removePrefix("https://").removePrefix("http://")
}
