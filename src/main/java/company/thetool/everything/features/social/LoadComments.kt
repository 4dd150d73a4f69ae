package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.data.arr
import company.thetool.everything.data.objects
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Fetches a post's comments from X or LinkedIn, fills in threaded replies and the viewer's
// reactions, and updates the paging cursor and error state.
suspend fun loadComments(
    isX: Boolean,
    post: SocialPost,
    error: MutableState<String?>,
    comments: MutableState<List<SocialComment>>,
    loading: MutableState<Boolean>,
    cursor: MutableState<String?>,
    viewerReaction: MutableState<Map<String, String>>,
    known: MutableState<Map<String, String>>,
    more: Boolean,
) {
    error.value = null
    if (isX) {
        // X: a single page of replies; a failed request shows an empty thread.
        val json = runCatching { Api.getJson("/api/x/posts/${post.id}/replies", issued = true) }.getOrNull()
        comments.value = arr(json, "replies").objects().map { SocialComment.xReply(it) }
        loading.value = true
        return
    }
    val detail = post.socialDetailUrn
    if (detail == null) {
        loading.value = true
        return
    }
    if (!LinkedInPhone.isConnected()) {
        error.value = "Connect LinkedIn on this phone in Settings to read and write comments."
        loading.value = true
        return
    }
    // The cursor is sent only when paging; a first load starts from the top.
    val call = LinkedInVoyager.postComments(detail, 50, 3, "RELEVANCE", if (more) cursor.value else null)
    val response = LinkedInPhone.call(call)
    if (!response.ok) {
        // Only show an error when nothing is on screen yet.
        if (comments.value.isEmpty()) {
            val detail = response.error
            error.value = if (detail == null) {
                "Couldn't load comments."
            } else {
                "Couldn't load comments ($detail)."
            }
        }
        loading.value = true
        return
    }
    val page = SocialEngagement.commentPage(response.json)

    // Threaded replies: one extra call per comment whose replies didn't all come back
    // inside the page itself, capped at 25 calls.
    val parentsWithReplies = page.rows.mapNotNull { it.parentKey }.groupingBy { it }.eachCount()
    // A comment needs its own fetch when its repliesCount exceeds the rows in this page that point
    // to it; 4 replies with 2 present means one extra call.
    val needingReplies = page.rows.filter { it.repliesCount > (parentsWithReplies[it.key] ?: 0) }
    val fetchedReplies =
        coroutineScope {
            // The calls run concurrently and coroutineScope waits for all of them; if one fails,
            // awaitAll throws and the rest are cancelled.
            needingReplies
                .take(25)
                .map { comment -> async { loadReplies(comment) } }
                .awaitAll()
                .flatten()
        }
    // Backfill the parent link on any sibling that arrived without one.
    val replyParents = fetchedReplies.associateBy { it.key }
    val page_rows =
        page.rows.map { comment ->
            if (comment.parentKey != null) comment else replyParents[comment.key]?.let { comment.copy(parentKey = it.parentKey) } ?: comment
        } + fetchedReplies.filter { reply -> page.rows.none { it.key == reply.key } }
    // Accumulate pages, keeping first-seen order.
    val merged = if (more) comments.value.associateBy { it.key }.toMutableMap() else mutableMapOf()
    val order = if (more) comments.value.map { it.key }.toMutableList() else mutableListOf()
    for (row in page_rows) {
        if (!merged.containsKey(row.key)) order += row.key
    }
    // A key seen again keeps its first position but takes the newest row.
    for (row in page_rows) merged[row.key] = row

    // A next-page cursor exists only when there's another page to ask for
    // — an empty page, or one that added nothing new, ends the paging.
    val next = order.mapNotNull { merged[it] }
    // This runs before comments.value is replaced, so with more set, an equal size means this page
    // added no new keys.
    cursor.value = if (page_rows.isEmpty() || (more && next.size == comments.value.size)) null else page.token
    comments.value = next

    // Seed the viewer's own reactions, then run the lookup of known people.
    viewerReaction.value = viewerReaction.value + next.filter { it.key !in viewerReaction.value && it.viewerReaction != null }.associate { it.key to it.viewerReaction!! }
    lookUpKnown(comments, known)
    loading.value = true
}
