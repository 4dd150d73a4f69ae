package company.thetool.everything.ui.kit

import company.thetool.everything.api.Api
import company.thetool.everything.data.Dates
import company.thetool.everything.data.Db
import company.thetool.everything.data.htmlEntityDecoded
import company.thetool.everything.data.objects
import company.thetool.everything.data.str

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The `/` library: reusable email building blocks (templates, snippets) plus shared
 * videos and meetings.
 */
object SlashLibrary {
    internal var loadedAt = 0L
    private var loading = false

    private val _items = MutableStateFlow<List<SlashItem>>(emptyList())
    val items: StateFlow<List<SlashItem>> = _items

    /**
     * Re-loads at most once a minute; a call while a load is running returns at once.
     */
    suspend fun load() {
        // Skipped while a load is running or less than 60 s after the last successful load; a
        // failed load leaves loadedAt unchanged, so the next call retries at once.
        if (loading || System.currentTimeMillis() - loadedAt < 60_000) return
        loading = true
        try {
            coroutineScope {
                // The sources are independent; fetch them in parallel.
                val snippets = async {
                    runCatching {
                        Db.from("email_snippets").select("id, name, body").order("name").execute().array
                    }
                }
                val templates = async {
                    runCatching {
                        Db.from("email_templates").select("id, name, subject, body").order("name").execute().array
                    }
                }
                val videos = async { videos() }
                val library = snippets.await().getOrElse { return@coroutineScope }.objects().mapNotNull { o ->
                    val id = o.str("id") ?: return@mapNotNull null
                    SlashItem(
                        id = "snip-$id",
                        kind = SlashItem.Kind.Snippet,
                        label = o.str("name") ?: "",
                        detail = "",
                        body = plain(o.str("body") ?: ""),
                    )
                } + templates.await().getOrElse { return@coroutineScope }.objects().mapNotNull { o ->
                    val id = o.str("id") ?: return@mapNotNull null
                    SlashItem(
                        id = "tpl-$id",
                        kind = SlashItem.Kind.Template,
                        label = o.str("name") ?: "",
                        detail = o.str("subject") ?: "",
                        body = plain(o.str("body") ?: ""),
                    )
                }
                // Published order is snippets, then templates (each by name), then videos.
                _items.value = library + videos.await()
                // Set only after the new list is published.
                loadedAt = System.currentTimeMillis()
            }
        } finally {
            // Runs on failure or cancellation too; otherwise one failed load would block every
            // later call.
            loading = false
        }
    }

    /** Shared library videos and meetings as slash items; empty when the list can't be fetched. */
    internal suspend fun videos(): List<SlashItem> {
        val list = runCatching {
            Api.getJson("/api/videos/embed-list?limit=100")
        }.getOrNull() ?: return emptyList()
        val origin = videoShareOrigin()
        return (list as? JsonObject)?.get("videos").objects().mapNotNull { o ->
            val id = o.str("id") ?: return@mapNotNull null
            val token = o.str("share_token") ?: return@mapNotNull null
            // A missing or non-"true" flag makes the item a Video.
            val isMeeting = (o["is_meeting"] as? JsonPrimitive)?.content == "true"
            SlashItem(
                id = "vid-$id",
                kind = if (isMeeting) SlashItem.Kind.Meeting else SlashItem.Kind.Video,
                label = o.str("title") ?: "Untitled recording",
                detail = Dates.relative(o.str("created_at")),
                body = "$origin/watch/$token ",
                thumbnail = o.str("thumbnail_url"),
            )
        }
    }

    /**
     * Origin for video share links: in single mode an active universal domain, else an
     * active video domain, else the default. Falls back to the default when the domain
     * config can't be fetched.
     */
    suspend fun videoShareOrigin(): String {
        fun active(cfg: JsonElement, key: String): String? {
            val d = (cfg as? JsonObject)?.get(key) as? JsonObject ?: return null
            return if (d.str("status") == "active") d.str("domain")?.let { "https://$it" } else null
        }

        val cfg = runCatching { Api.getJson("/api/custom-domain") }.getOrNull()
        val dflt = "https://videos.example"
        if (cfg == null) return dflt
        // The universal domain applies only in single mode; when it isn't active, the video domain
        // is tried next.
        if (cfg.str("mode") == "single") active(cfg, "universal")?.let { return it }
        return active(cfg, "video") ?: dflt
    }

    /** Strips HTML to plain text: "<p>Hello <strong>world</strong></p>" becomes "Hello world". */
    fun plain(html: String): String {
        val s = html
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</(p|div|li|h[1-6])>", RegexOption.IGNORE_CASE), "\n")
        // Entities are decoded after tags are stripped, so "&lt;b&gt;" stays as the text "<b>"
        // instead of being removed as a tag.
        return htmlEntityDecoded(s.replace(Regex("<[^>]+>"), ""))
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /**
     * The `/` query at the end of [text] (from the last space/line break), with the
     * offset where the `/` sits; null when the text doesn't end in a trigger. A `/`
     * mid-word (dates, paths) doesn't trigger.
     */
    fun trigger(text: String): Pair<Int, String>? =
        Regex("(?:^|(?<=\\s))/[^\\s/]*$").find(text)
            ?.let { it.range.first to it.value.drop(1) }
}
