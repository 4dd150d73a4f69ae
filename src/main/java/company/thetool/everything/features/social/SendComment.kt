package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.inbox.openWeb
import company.thetool.everything.nav.AppNav
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sends a comment or reply, restoring the words when it fails so nothing typed is lost.
 *
 * On X a successful reply is appended to the list locally. Otherwise the comment is posted under the
 * top-level comment of the thread being answered, and the list is reloaded after a short wait.
 */
internal fun sendComment(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    replyingTo: MutableState<SocialComment?>,
    x: Boolean,
    model: SocialFeedModel,
    post: SocialPost,
    comments: MutableState<List<SocialComment>>,
    draft: MutableState<String>,
    failure: MutableState<String?>,
    commentsLoaded: MutableState<Boolean>,
    commentsToken: MutableState<String?>,
    commentReactions: MutableState<Map<String, String>>,
    knownPeople: MutableState<Map<String, String>>,
    text: String,
) {
    setSending(sending, true)
    // Read the target before launching, so clearing or changing the reply selection while sending
    // cannot redirect this reply.
    val target = replyingToOf(replyingTo)
    scope.launch {
        try {
            if (x) {
                val posted = model.replyOnX(post, target?.id, text)
                if (posted) {
                    // A reply with no target hangs off the post itself.
                    val parent = target?.id ?: post.id
                    val views = commentsOf(comments) + SocialComment.mineX(text, parent)
                    setComments(comments, views)
                    setReplyingTo(replyingTo, null)
                } else {
                    // Put the text back so a failed send loses nothing.
                    setDraft(draft, text)
                }
            } else {
                // Walk up from the comment being answered to the top-level comment of its thread.
                var actual = target
                while (actual != null) {
                    val key = actual.parentKey ?: break
                    val next = commentsOf(comments).firstOrNull { it.key == key } ?: break
                    // A comment listed as its own parent would loop here forever; stop on it.
                    if (next.key == actual.key) break
                    actual = next
                }
                // With no target, actual stays null and the comment goes straight onto the post.
                val posted = model.comment(post, text, actual?.urn)
                if (posted) {
                    setReplyingTo(replyingTo, null)
                    // Wait a second before asking for the list again.
                    delay(1_000)
                    loadComments(
                        x,
                        post,
                        failure,
                        comments,
                        commentsLoaded,
                        commentsToken,
                        commentReactions,
                        knownPeople,
                        more = false,
                    )
                } else {
                    setDraft(draft, text)
                }
            }
        } finally {
            // Clears the sending flag even when the send throws or the coroutine is cancelled.
            setSending(sending, false)
        }
    }
}

/**
 * Opens a commenter's people page when they are a known person, otherwise their public profile in the browser.
 */
internal fun openPerson(
    profileDiary: () -> Unit,
    openIntent: AppNav,
    knownPeople: MutableState<Map<String, String>>,
    context: Context,
    comment: SocialComment,
) {
    val personUid = knownPeople(knownPeople)[comment.key]
    if (personUid != null) {
        profileDiary()
        openIntent.open("/people/$personUid")
    } else {
        // With neither a known person nor a profile URL, the tap does nothing.
        comment.profileUrl?.let { openWeb(context, it) }
    }
}

/** The comments answering one parent, sorted oldest first. */
private fun MutableState<List<SocialComment>>.repliesOf(parent: SocialComment): List<SocialComment> =
    commentsOf(this).filter { it.parentKey == parent.key && it.key != parent.key }.sortedBy { it.at ?: Instant.EPOCH }

/**
 * Every comment beneath one comment, paired with how deep under it each sits.
 *
 * Depth grows one per level. Keys already seen are skipped, so a cycle in the data cannot recurse forever.
 */
private fun MutableState<List<SocialComment>>.descendants(
    head: SocialComment,
    depth: Int = 1,
    seen: Set<String> = emptySet(),
): List<Pair<SocialComment, Int>> {
    // Adding the head means a reply pointing back at it is skipped. Direct replies get depth 1,
    // their replies depth 2.
    var guard = seen + head.key
    val result = mutableListOf<Pair<SocialComment, Int>>()
    for (reply in repliesOf(head)) {
        if (reply.key in guard) continue
        result += reply to depth
        guard = guard + reply.key
        result += descendants(reply, depth + 1, guard)
    }
    return result
}
