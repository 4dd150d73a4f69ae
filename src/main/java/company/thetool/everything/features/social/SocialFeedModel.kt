package company.thetool.everything.features.social

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray

/** Shared state for the social feed: the load, filters, the persisted hide
 *  list, and the LinkedIn and X actions. */
class SocialFeedModel {
    var posts by mutableStateOf(listOf<SocialPost>())
    var upcoming by mutableStateOf(listOf<JsonObject>())
    var recentPublished by mutableStateOf(listOf<JsonObject>())
    var loaded by mutableStateOf(false)
    var failed by mutableStateOf<String?>(null)

    var platform by mutableStateOf("all")
    var person by mutableStateOf("all")
    var company by mutableStateOf("all")
    var query by mutableStateOf("")
    var targetOnly by mutableStateOf(false)

    var hidden by mutableStateOf(loadHidden())
        private set

    /** UGC urn -> the type we reacted with, this session. */
    var reacted by mutableStateOf<Map<String, String>>(emptyMap())
    /** X tweet ids we've liked this session. */
    var xLiked by mutableStateOf<Set<String>>(emptySet())

    /**
     * The set from getStringSet must not be modified, so it is copied before being used as state.
     */
    private fun loadHidden(): Set<String> =
        EverythingApp.prefs.getStringSet(HIDDEN, emptySet())?.toSet() ?: emptySet()

    fun updateHidden(next: Set<String>) {
        hidden = next
        EverythingApp.prefs.edit().putStringSet(HIDDEN, next).apply()
    }

    suspend fun load(force: Boolean = false) {
        if (loaded && !force) return
        try {
            val root = Api.getJson("/api/social/feed", force)
            posts = root.arr("posts").objects().map { SocialPost.from(it) }
            upcoming = root.arr("upcoming").objects()
            recentPublished = root.arr("recentPublished").objects()
            failed = null
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed refresh keeps the last loaded posts and shows no error; the error appears
            // only when nothing has loaded yet.
            if (!loaded) failed = e.message
        }
        // Set even on failure, so a later non-forced load returns early and never retries.
        loaded = true
        // Best-effort X likers sync on non-forced loads.
        if (!force) runCatching { Api.postJson("/api/social/feed/sync-x-likers") }
    }

    data class Entity(
        val id: String,
        val name: String,
        val avatar: String?,
        val count: Int,
        val internalAuthor: Boolean,
    )

    fun entities(kind: String): List<Entity> {
        val map = LinkedHashMap<String, Entity>()
        for (p in posts.filter { it.kind == kind }) {
            val existing = map[p.authorKey]
            // The first post seen fixes the name and internal flag; a missing avatar is filled
            // from a later post by the same author.
            map[p.authorKey] = existing?.copy(count = existing.count + 1, avatar = existing.avatar ?: p.authorAvatar)
                ?: Entity(p.authorKey, p.authorName ?: "Unknown", p.authorAvatar, 1, p.source == "internal")
        }
        /**
         * The sort is stable, so authors with equal counts keep the order they first appeared in.
         */
        return map.values.sortedByDescending { it.count }
    }

    fun getVisible(): List<SocialPost> {
        val q = query.trim().lowercase()
        // When a person or company is picked, posts of the other kind drop out: person "a" with
        // company "all" shows only a's person posts.
        val allPeople = person == "all" && company == "all"
        val seen = HashSet<String>()
        return posts
            .filter { it.authorKey !in hidden }
            .filter { platform == "all" || it.platform == platform }
            .filter {
                if (allPeople) return@filter true
                when (it.kind) {
                    "person" -> person != "all" && it.authorKey == person
                    "company" -> company != "all" && it.authorKey == company
                    else -> false
                }
            }
            .filter { !targetOnly || it.isTarget }
            .filter {
                if (q.isEmpty()) return@filter true
                listOf(it.content, it.authorName ?: "", it.authorHeadline ?: "")
                    .any { s -> s.lowercase().contains(q) }
            }
            .sortedByDescending { it.postedAt }
            .filter { seen.add(it.dedupeKey) } // cross-platform dupes collapse to one
    }

    /** The last five things published from the app: the published records plus
     *  internal posts that have no record. */
    fun getRecent(): List<SocialPost> {
        val li = HashSet<String>()
        val x = HashSet<String>()
        val list = ArrayList<SocialPost>()
        for (r in recentPublished) {
            r.str("linkedin_post_urn")?.let { li.add(it) }
            r.str("x_post_url")?.let { x.add(it) }
            list.add(SocialPost.recent(r))
        }
        // Only internal posts that have NO record counterpart — those records
        // are the canonical row of their pair.
        for (p in posts) {
            // Records were added first and the sort is stable, so on equal postedAt and dedupe key
            // the record wins.
            if (p.source == "internal" && p.postedAt != null
                && (p.ugcUrn == null || p.ugcUrn !in li)
                && (p.xUrl == null || p.xUrl !in x)
            ) list.add(p)
        }
        val seen = HashSet<String>()
        return list.sortedByDescending { it.postedAt }.filter { seen.add(it.dedupeKey) }.take(5)
    }

    /** Shown like count: scraped reactions plus your own session reaction (on LinkedIn, or a like on X). */
    fun reactionCount(p: SocialPost): Int =
        p.likes + (if (p.reactionThread == null || reacted[p.reactionThread] == null) 0 else 1) + (if (p.id in xLiked) 1 else 0)

    /** React straight from the phone, then write the updated count back. */
    suspend fun react(p: SocialPost, type: String) {
        val urn = p.reactionThread ?: return
        if (!LinkedInPhone.isConnected()) { Toasts.error("Connect LinkedIn on this phone in Settings to react."); return }
        val prior = reacted[urn]
        // Tapping the type already chosen removes the reaction; another type replaces it.
        val remove = prior == type
        // Updated before the network call so the UI responds at once; rolled back to the prior
        // type below on failure.
        reacted = if (remove) reacted - urn else reacted + (urn to type)
        Haptic.light()
        // The client signal's result is ignored.
        LinkedInPhone.write(LinkedInVoyager.clientSignal(LinkedInVoyager.reactionIntent(type, false, remove), urn))
        val res = LinkedInPhone.write(if (remove) LinkedInVoyager.unreact(urn) else LinkedInVoyager.react(urn, type))
        if (!res.ok) {
            reacted = if (prior == null) reacted - urn else reacted + (urn to prior)
            Toasts.error("Couldn't react${res.error?.let { ": $it" } ?: ""}.")
            return
        }
        runCatching {
            // Posts the count including this session's reaction; a failure here is ignored because
            // the reaction itself succeeded.
            Api.postJson("/api/linkedin/posts/refresh-metrics", mapOf("urn" to urn, "reactions_count" to reactionCount(p)))
        }
    }

    /** Post a comment or a reply. Returns true on success so the composer closes. */
    suspend fun comment(p: SocialPost, text: String, parentCommentUrn: String? = null): Boolean {
        // Returns false with no toast when the post has no thread to comment on.
        val threadUrn = p.threadUrn ?: return false
        if (!LinkedInPhone.isConnected()) { Toasts.error("Connect LinkedIn on this phone in Settings to comment."); return false }
        p.reactionThread?.let { t ->
            LinkedInPhone.write(
                LinkedInVoyager.clientSignal(if (parentCommentUrn != null) "submitReply" else "submitComment", t),
            )
        }
        val res = LinkedInPhone.write(LinkedInVoyager.comment(threadUrn, parentCommentUrn, text, JSONArray()))
        if (res.ok) Toasts.show(if (parentCommentUrn != null) "Reply posted" else "Comment posted")
        else Toasts.error("Couldn't post${res.error?.let { ": $it" } ?: ""}.")
        return res.ok
    }

    /** The URN that a post's reactions are listed under. */
    fun apiId(p: SocialPost): String? = p.ugcUrn ?: p.activityUrn

    /** The cursor of the next page of reactors, after [getReactions]; null on the last page. */
    var lastReactionsToken: String? = null
        private set

    /** One page of the people who reacted to the post [urn]; empty when it can't be read. */
    suspend fun getReactions(urn: String, token: String?): List<SocialReactor> {
        if (!LinkedInPhone.isConnected()) { lastReactionsToken = null; return emptyList() }
        val res = LinkedInPhone.call(LinkedInVoyager.postReactions(urn, 50, token))
        if (!res.ok) { lastReactionsToken = null; return emptyList() }
        val (reactors, next) = SocialEngagement.reactors(res.json)
        lastReactionsToken = next?.takeIf { reactors.isNotEmpty() && it != token }
        return reactors
    }

    /** React to a comment with [type], replacing the viewer's [known] reaction. True on success. */
    suspend fun reactToComment(p: SocialPost, c: SocialComment, type: String, known: String?): Boolean {
        val urn = c.urn ?: return false
        if (!LinkedInPhone.isConnected()) { Toasts.error("Connect LinkedIn on this phone in Settings to react."); return false }
        p.reactionThread?.let { LinkedInPhone.write(LinkedInVoyager.clientSignal(LinkedInVoyager.reactionIntent(type, true, false), it)) }
        val res = LinkedInPhone.write(LinkedInVoyager.react(urn, type))
        if (!res.ok) Toasts.error("Couldn't react${res.error?.let { ": $it" } ?: ""}.")
        return res.ok
    }

    /** Post a comment, or a reply to [replyTo]: on X through the API, on LinkedIn from the phone. */
    suspend fun postComment(p: SocialPost, text: String, replyTo: SocialComment?): Boolean =
        if (p.platform == "x") replyOnX(p, replyTo?.id, text) else comment(p, text, replyTo?.urn)

    /** Like or unlike on X through the API; optimistic with rollback. */
    suspend fun likeOnX(p: SocialPost) {
        val liking = p.id !in xLiked
        // Optimistic toggle; the catch applies the inverse change to restore the previous state.
        xLiked = if (liking) xLiked + p.id else xLiked - p.id
        Haptic.light()
        try {
            Api.postJson("/api/x/posts/like", mapOf("tweetId" to p.id, "like" to liking))
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Leaving the screen cancels the wait, not the like.
            throw e
        } catch (_: Exception) {
            xLiked = if (liking) xLiked - p.id else xLiked + p.id
            Toasts.error("Couldn't ${if (liking) "like" else "unlike"} the post.")
        }
    }

    /** Reply on X through the API. */
    suspend fun replyOnX(p: SocialPost, replyId: String?, text: String): Boolean {
        return try {
            // A reply id, when given, replies to that reply instead of the post itself.
            Api.postJson("/api/x/posts/reply", mapOf("tweetId" to (replyId ?: p.id), "text" to text))
            Toasts.show("Reply sent")
            true
        } catch (_: Exception) {
            Toasts.error("Couldn't send the reply.")
            false
        }
    }

    companion object {
        private const val HIDDEN = "social.feed.hiddenAuthors"
    }
}
