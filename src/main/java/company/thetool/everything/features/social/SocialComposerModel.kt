package company.thetool.everything.features.social

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Dates
import company.thetool.everything.data.Profile
import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.objects
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.features.inbox.InboxComposerService
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Counts the posts that went out; the Posts tab open then reloads, though an earlier visit's model sent them. */
val SocialPostsSent = mutableIntStateOf(0)

class SocialComposerModel {
    var posts by mutableStateOf<List<SocialOwnPost>>(emptyList())
    var loaded by mutableStateOf(false)
    var filter by mutableStateOf("all")

    // The draft being composed.
    var content by mutableStateOf("")
    var toLinkedIn by mutableStateOf(true)
    var toX by mutableStateOf(false)
    var toReddit by mutableStateOf(false)
    var subreddit by mutableStateOf("")
    var redditTitle by mutableStateOf("")
    var saving by mutableStateOf(false)

    /** Link ids created via [addTrackedLink] but not yet tied to a post.
     *  Consumed (and attached to the created post) by the next [createRow]. */
    private val pendingLinkIds = mutableListOf<String>()

    private val targets: List<String>
        get() = listOfNotNull(
            "linkedin".takeIf { toLinkedIn },
            "x".takeIf { toX },
            "reddit".takeIf { toReddit }
        )

    /**
     * One draft goes to every selected target, so selecting X caps the length at 280 even when
     * LinkedIn or Reddit is also selected.
     */
    val limit: Int get() = if (toX) 280 else 3000
    val remaining: Int get() = limit - content.length
    val redditIncomplete: Boolean
        get() = toReddit && (subreddit.isBlank() || redditTitle.isBlank())

    /** Load the self-owned posts. Silent on failure; the current list is kept. */
    suspend fun load() {
        val res = runCatching { Api.getJson("/api/social/posts", auth = true) }.getOrNull()
        if (res != null) posts = arr(res, "posts").objects().map { SocialOwnPost.from(it) }
        loaded = true
    }

    fun count(status: String): Int =
        posts.count { it.status == status }

    /**
     * Ideas never show, even when the filter is "idea".
     */
    val visible: List<SocialOwnPost>
        get() = posts
            .filter { it.status != "idea" && (filter == "all" || it.status == filter) }
            .sortedWith(SocialOwnPostAtComparator())

    /** Display name for the preview: the trimmed full name, else one built from the e-mail's local part. */
    private fun previewName(profile: Profile?): String? {
        // Separator runs collapse into one space and each word is capitalised, so "first..last"
        // becomes "First Last". This is used only when the full name is blank.
        val fromEmail = profile?.email
            ?.substringBefore("@")
            ?.takeIf { it.isNotEmpty() }
            ?.replace(Regex("[._-]+"), " ")
            ?.split(" ")
            ?.joinToString(" ") { w ->
                if (w.isNotEmpty()) w[0].toString().uppercase(Locale.ROOT) + w.substring(1) else w
            }
        return profile?.fullName?.trim()?.takeIf { it.isNotEmpty() } ?: fromEmail
    }

    /** A [SocialPost] for the preview card, built from the live draft. */
    fun previewPost(): SocialPost {
        val profile = AppSession.profile.value
        val name = previewName(profile)
        val j = AppJson.encodeAny(
            mapOf(
                "id" to "preview",
                "source" to "internal",
                "kind" to "person",
                "platform" to if (toX && !toLinkedIn) "x" else "linkedin",
                "content" to content,
                "author" to mapOf("name" to (name ?: "You"), "avatar_url" to profile?.avatarUrl)
            )
        ) as JsonObject
        return SocialPost.from(j)
    }

    /** Client-side guard before a save; null = OK. */
    private fun validate(scheduling: Boolean, scheduledAt: Instant?): String? = when {
        content.isBlank() -> "Write something first"
        scheduling && scheduledAt == null -> "Pick a date and time"
        remaining < 0 -> "Post is too long"
        redditIncomplete -> "Reddit needs a subreddit and a title"
        targets.isEmpty() -> "Pick where to post"
        else -> null
    }

    /** Insert one row for [target]. */
    private suspend fun createRow(target: String, status: String, scheduledAt: Instant?): JsonObject {
        val body = mutableMapOf<String, Any?>(
            "content" to content,
            "status" to status,
            "platform" to target,
            "scheduled_at" to scheduledAt?.let { Dates.iso(it) }
        )
        // Reddit fields are sent only on Reddit rows.
        if (target == "reddit") {
            body["reddit_subreddit"] = subreddit.trim()
            body["reddit_title"] = redditTitle.trim()
        }
        // Only the first row created takes the pending links, because attaching clears the list.
        // With LinkedIn and X both selected, only the LinkedIn row gets them.
        val row = obj(Api.postJson("/api/social/posts", body), "post")
        // Tie any in-app-created tracked links to this post.
        str(row, "id")?.let { attachPendingLinks(it) }
        return row ?: throw Api.Failure(0, "The post wasn't created")
    }

    /** Create a tracked link for the first selected target and append its
     *  short URL to the draft. Returns whether it worked; failures are toasted. */
    suspend fun addTrackedLink(url: String): Boolean {
        // Uses the first selected target in the order LinkedIn, X, Reddit, and falls back to
        // "reddit" even when nothing is selected.
        val source = when {
            toLinkedIn -> "linkedin"
            toX -> "x"
            else -> "reddit"
        }
        return try {
            val created = obj(
                Api.postJson("/api/links", mapOf("destination_url" to url, "source" to source)),
                "link"
            )
            val linkId = str(created, "id")
            val shortUrl = str(created, "short_url")
            if (linkId == null || shortUrl == null) throw IllegalStateException("Couldn't create the link")
            pendingLinkIds.add(linkId)
            // Adds a space only when the draft ends in a non-space character. For example, "see"
            // becomes "see " plus the short URL, while an empty draft becomes just the URL.
            val sep = if (content.isEmpty() || content.last().isWhitespace()) "" else " "
            content += sep + shortUrl
            Haptic.success()
            Toasts.show("Tracked link added")
            true
        } catch (e: Api.Failure) {
            Toasts.error(e.message ?: "Couldn't create the link")
            false
        } catch (e: Exception) {
            Toasts.error("Couldn't create the link")
            false
        }
    }

    private suspend fun attachPendingLinks(postId: String) {
        // The list is copied and cleared before any request, so each id is tried once. A failed
        // patch is dropped silently and the link stays untied.
        val ids = pendingLinkIds.toList()
        pendingLinkIds.clear()
        for (id in ids) {
            runCatching { Api.patchJson("/api/links/$id", mapOf("social_post_id" to postId)) }
        }
    }

    /**
     * The row id is added last and overrides any "id" in fields.
     */
    private suspend fun patchRow(id: String, fields: Map<String, Any?>): Boolean =
        runCatching { Api.patchJson("/api/social/posts", fields + ("id" to id)) }.isSuccess

    /**
     * Target toggles are kept for the next post.
     */
    private fun reset() {
        content = ""
        subreddit = ""
        redditTitle = ""
    }

    /** Save the current draft for every target with [status]; `scheduled`
     *  needs [at]. */
    suspend fun save(status: String, at: Instant? = null) {
        // Only "scheduled" requires a time; other statuses pass at through unchanged.
        val scheduling = status == "scheduled"
        val err = validate(scheduling = scheduling, scheduledAt = at)
        if (err != null) { Toasts.error(err); return }
        saving = true
        try {
            // Rows are created one by one. A failure partway leaves the earlier rows saved and the
            // draft not reset.
            for (target in targets) createRow(target, status, at)
            Toasts.show(if (scheduling) "Post scheduled" else "Draft saved")
            reset()
            load()
        } catch (e: Exception) {
            Toasts.error(e.message ?: "Could not save the post")
        } finally {
            saving = false
        }
    }

    /** Publish [text] on LinkedIn and mark row [rowId] published; null = OK, else an error message. */
    private suspend fun publishLinkedIn(rowId: String, text: String, now: String): String? {
        val created = SocialShare.create(text)
        created.exceptionOrNull()?.let { return it.message ?: "LinkedIn rejected the post" }
        val share = created.getOrThrow()
        val urn = share.postUrn ?: return "LinkedIn rejected the post"
        val ok = patchRow(rowId, mapOf("status" to "published", "published_at" to now,
            "linkedin_post_urn" to urn, "linkedin_post_url" to share.shareUrl))
        return if (ok) null else "Posted on LinkedIn, but the row didn't update"
    }

    /** Publish [text] on X and mark row [rowId] published; null = OK, else an error message. */
    private suspend fun publishX(rowId: String, text: String, now: String): String? {
        val res = InboxComposerService.xAction("x_create_tweet", mapOf("text" to text))
        // A null result means no tweet was created, and the response's error is returned.
        val (id, userId, screenName) = SocialShare.createdTweet(res)
            ?: return str(res, "error") ?: "X rejected the post"
        val patch = mutableMapOf<String, Any?>(
            "status" to "published", "published_at" to now, "x_post_id" to id
        )
        // The URL and author are stored only when a screen name came back.
        if (screenName != null) {
            patch["x_post_url"] = "https://x.com/$screenName/status/$id"
            patch["x_author"] = mapOf("x_user_id" to userId, "screen_name" to screenName)
        }
        return if (patchRow(rowId, patch)) null else "Posted on X, but the row didn't update"
    }

    /**
     * Publish the draft immediately to every target. Each network gets a
     * draft row first; a rejection is collected and the remaining targets
     * still run. An exception stops the remaining targets.
     */
    suspend fun publishNow() {
        val err = validate(scheduling = false, scheduledAt = null)
        if (err != null) { Toasts.error(err); return }
        saving = true
        val failures = mutableListOf<String>()
        var anyPublished = false
        var threw = false
        val now = Dates.iso(Instant.now())
        try {
            // LinkedIn — a rejection does not stop the X/Reddit attempts below.
            if (toLinkedIn) {
                val row = createRow("linkedin", "draft", null)
                val rowId = str(row, "id").orEmpty()
                val failure = publishLinkedIn(rowId, content, now)
                if (failure != null) failures.add(failure) else anyPublished = true
            }
            // X.
            if (toX) {
                val row = createRow("x", "draft", null)
                val rowId = str(row, "id").orEmpty()
                val failure = publishX(rowId, content, now)
                if (failure != null) failures.add(failure) else anyPublished = true
            }
            // Reddit — a failed submit is reported, not retried.
            if (toReddit) {
                val row = createRow("reddit", "draft", null)
                // The row already exists as a draft, so a rejected submit leaves it as a draft.
                val posted = RedditPhone.write(
                    "submit",
                    mapOf("subreddit" to subreddit.trim(), "title" to redditTitle.trim(), "text" to content)
                )
                if (!posted.ok) {
                    failures.add(posted.error ?: "Reddit rejected the post")
                } else {
                    val rowId = str(row, "id").orEmpty()
                    // If the Reddit submit worked but this patch fails, the user is told the post
                    // went out but the row didn't update.
                    if (patchRow(rowId, mapOf(
                        "status" to "published", "published_at" to now,
                        "reddit_post_id" to posted.thingId, "reddit_post_url" to posted.url
                    ))) anyPublished = true else failures.add("Posted on Reddit, but the row didn't update")
                }
            }
        } catch (e: Exception) {
            // An exception skips the remaining targets. Rows created so far remain as drafts, and
            // the editor keeps its text below unless a target was already published.
            threw = true
            failures.add(e.message ?: "Could not save the post")
        }
        if (anyPublished && failures.isEmpty()) {
            Toasts.show("Posted")
        } else if (anyPublished) {
            Toasts.error("Published partially: " + failures.joinToString("; "))
        } else {
            Toasts.error(if (failures.isEmpty()) "Failed to publish, saved as a draft" else failures.joinToString("; "))
        }
        // The editor keeps its text when an exception stopped the run before anything went out; else
        // it is cleared and the draft rows created above keep the text.
        if (!threw || anyPublished) reset()
        // Cleared before the reload, unlike in save, where it waits for load.
        saving = false
        load()
        SocialPostsSent.intValue++
    }

    /** Update a row's content in place. */
    suspend fun edit(row: SocialOwnPost, text: String) {
        if (patchRow(row.id, mapOf("content" to text))) {
            // The local list changes only after the server accepts the update; nothing is
            // reloaded.
            posts = posts.map { if (it.id == row.id) it.copy(content = text) else it }
            Haptic.success()
        } else {
            Toasts.error("Update failed")
        }
    }

    /**
     * Delete a row. A published X post is removed from X first; if that fails
     * the row is kept, else the row is dropped.
     */
    suspend fun delete(row: SocialOwnPost) {
        // Remote removal applies only to a published X post with a known id; other rows are just
        // deleted.
        if (row.platform == "x" && row.status == "published" && row.xPostId != null) {
            val res = InboxComposerService.xAction("x_delete_tweet", mapOf("tweet_id" to row.xPostId))
            // Anything other than ok = true, including a missing field, counts as failure and
            // keeps the row.
            if (bool(res, "ok") != true) {
                Toasts.error(str(res, "error") ?: "Could not delete from X, the post is still up")
                return
            }
        }
        try {
            Api.deleteJson("/api/social/posts?id=${row.id}")
            posts = posts.filter { it.id != row.id }
            Toasts.show(
                if (row.platform == "x" && row.status == "published") "Deleted from X" else "Post deleted"
            )
        } catch (e: Exception) {
            Toasts.error("Delete failed")
        }
    }

    /** Publish a single draft/scheduled post from its lane card. */
    suspend fun postNow(row: SocialOwnPost) {
        val now = Dates.iso(Instant.now())
        // "both" publishes to LinkedIn only.
        val failure: String? = when (row.platform) {
            "linkedin", "both" -> publishLinkedIn(row.id, row.content, now)
            "x" -> publishX(row.id, row.content, now)
            // Any other platform (Reddit) isn't posted from the lane card.
            else -> "Post this one from Reddit"
        }
        if (failure == null) Toasts.show("Posted") else Toasts.error(failure)
        load()
        SocialPostsSent.intValue++
    }
}
