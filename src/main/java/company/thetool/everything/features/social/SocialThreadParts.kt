package company.thetool.everything.features.social

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import company.thetool.everything.ui.kit.Avatar

// What the comments sheet reads and writes: pages of comments, the replies of one comment, and
// the state holders its loaders share.

/** One page of a post's comments, with the viewer's reactions on them. */
data class CommentsPage(
    val comments: List<SocialComment>,
    val paginationToken: String?,
    val commentReactions: Map<String, String>,
    val knownReactions: Map<String, String>,
)

/** The first page of comments, or with [token] the next one; null when they can't be loaded. */
internal suspend fun fetchComments(post: SocialPost, isX: Boolean, token: String?): CommentsPage? {
    val error = mutableStateOf<String?>(null)
    val comments = mutableStateOf<List<SocialComment>>(emptyList())
    val cursor = mutableStateOf(token)
    val viewer = mutableStateOf<Map<String, String>>(emptyMap())
    loadComments(isX, post, error, comments, mutableStateOf(false), cursor, viewer, mutableStateOf(emptyMap()), more = token != null)
    if (error.value != null) return null
    return CommentsPage(comments.value, cursor.value, viewer.value, viewer.value)
}

/** The replies to [comment] (one page), each linked to it. */
internal suspend fun loadReplies(comment: SocialComment): List<SocialComment> {
    val urn = comment.urn ?: return emptyList()
    val r = LinkedInPhone.call(LinkedInVoyager.commentReplies(urn, 50, null))
    if (!r.ok) return emptyList()
    return SocialEngagement.commentPage(r.json).rows.map { if (it.parentKey == null) it.copy(parentKey = comment.key) else it }
}

/** A commenter's photo, or their monogram. */
@Composable
internal fun CommenterAvatar(url: String?, name: String?, size: Int) = Avatar(name, url, size.dp)

/** A comment row with one reaction, as the comments sheet draws it; replies are indented. */
@Composable
internal fun CommentRow(
    comment: SocialComment,
    indented: Boolean = false,
    reaction: String?,
    onReact: (String) -> Unit,
    onReply: (() -> Unit)?,
) = CommentRow(
    comment,
    depth = if (indented) 1 else 0,
    readOnly = false,
    savedKeys = emptyMap(),
    reactions = reaction?.let { mapOf(comment.key to it) } ?: emptyMap(),
    onSelect = {},
    onReact = { _, kind -> onReact(kind) },
    onReply = onReply ?: {},
)

internal fun Int.grouped(): String = grouped(this)

// State holders of the comments sheet.
internal fun commentsOf(s: MutableState<List<SocialComment>>) = s.value
internal fun setComments(s: MutableState<List<SocialComment>>, v: List<SocialComment>) { s.value = v }
internal fun replyingToOf(s: MutableState<SocialComment?>) = s.value
internal fun setReplyingTo(s: MutableState<SocialComment?>, v: SocialComment?) { s.value = v }
internal fun setDraft(s: MutableState<String>, v: String) { s.value = v }
internal fun setSending(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun knownPeople(s: MutableState<Map<String, String>>) = s.value
internal fun commentReactions(s: MutableState<Map<String, String>>) = s.value
internal fun setCommentReactions(s: MutableState<Map<String, String>>, v: Map<String, String>) { s.value = v }
internal fun reactorList(s: MutableState<List<SocialReactor>>) = s.value
internal fun setReactorList(s: MutableState<List<SocialReactor>>, v: List<SocialReactor>) { s.value = v }
internal fun reactorCursor(s: MutableState<String?>) = s.value
internal fun setReactorCursor(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setReactorError(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setReactorsLoaded(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun knownOf(s: MutableState<Map<String, String>>) = s.value
internal fun reactionsOf(s: MutableState<Map<String, String>>) = s.value
internal fun failedMessage(failed: MutableState<String?>) = failed.value
internal fun MutableState<Boolean>.isLoadingMore() = value
internal fun setLoadingMore(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** The composer's send action, with the sheet's state holders as the list builder hands them over. */
@Suppress("UNCHECKED_CAST")
internal fun sendThreadComment(
    scope: kotlinx.coroutines.CoroutineScope,
    sending: MutableState<*>,
    replyingTo: MutableState<*>,
    x: Boolean,
    model: SocialFeedModel,
    post: SocialPost,
    comments: MutableState<*>,
    draft: MutableState<*>,
    failure: MutableState<*>,
    commentsLoaded: MutableState<*>,
    commentsToken: MutableState<*>,
    commentReactions: MutableState<*>,
    knownPeople: MutableState<*>,
    text: String,
) = sendComment(
    scope,
    sending as MutableState<Boolean>,
    replyingTo as MutableState<SocialComment?>,
    x,
    model,
    post,
    comments as MutableState<List<SocialComment>>,
    draft as MutableState<String>,
    failure as MutableState<String?>,
    commentsLoaded as MutableState<Boolean>,
    commentsToken as MutableState<String?>,
    commentReactions as MutableState<Map<String, String>>,
    knownPeople as MutableState<Map<String, String>>,
    text,
)
