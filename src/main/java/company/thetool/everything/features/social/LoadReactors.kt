package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Load who reacted over the on-device LinkedIn session. Each of the post's URNs is tried in turn; an empty page on a
 * post that has reactions falls through to the next URN. With [more] the next page after the stored cursor is fetched
 * and only reactors not already shown are appended. */
internal suspend fun loadReactors(
    post: SocialPost, model: SocialFeedModel, reactorError: MutableState<String?>,
    reactorsLoaded: MutableState<Boolean>, reactorCursor: MutableState<String?>,
    reactors: MutableState<List<SocialReactor>>, more: Boolean = false,
) {
    setReactorError(reactorError, null)
    if (!LinkedInPhone.isConnected()) { setReactorError(reactorError, "Connect LinkedIn on this phone in Settings to see who reacted."); setReactorsLoaded(reactorsLoaded, true); return }
    // The ugcUrn is tried before the activityUrn. With neither present the loop never runs and
    // only the loaded flag is set.
    val stems = listOfNotNull(post.ugcUrn, post.activityUrn)
    var fetched: List<SocialReactor>? = null
    var nextCursor: String? = null
    for ((i, stem) in stems.withIndex()) {
        val r = LinkedInPhone.call(LinkedInVoyager.postReactions(stem, count = 50, paginationToken = if (more) reactorCursor(reactorCursor) else null))
        if (r.ok) {
            val (reactorsOut, cursorOut) = SocialEngagement.reactors(r.json)
            // An empty first page is skipped only when another URN remains and the post claims
            // reactions. A "more" page or the last URN is accepted even when empty.
            if (reactorsOut.isEmpty() && !more && i < stems.size - 1 && model.reactionCount(post) > 0) continue
            fetched = reactorsOut; nextCursor = cursorOut
            break
        } else if (i == stems.size - 1 && reactorList(reactors).isEmpty()) setReactorError(reactorError, "Couldn't load reactions.")
    }
    if (fetched == null) { setReactorsLoaded(reactorsLoaded, true); return }
    val have = reactorList(reactors).map { it.id }.toSet()
    val appended = fetched.filter { it.id !in have }
    setReactorList(reactors, if (more) reactorList(reactors) + appended else fetched)
    // The cursor is kept only if this page had rows, a "more" page added at least one new reactor,
    // and the cursor moved. Otherwise it is cleared so paging stops instead of refetching the same
    // page.
    setReactorCursor(reactorCursor, if (fetched.isNotEmpty() && (!more || appended.isNotEmpty()) && nextCursor != reactorCursor(reactorCursor)) nextCursor else null)
    setReactorsLoaded(reactorsLoaded, true)
}

/** Optimistic react on a comment: update the map now, fire clientSignal + the write, roll back (and say so) on failure. */
internal fun reactToComment(scope: CoroutineScope, commentReactions: MutableState<Map<String, String>>, post: SocialPost, comment: SocialComment, type: String) {
    val urn = comment.urn ?: return
    if (!LinkedInPhone.isConnected()) { Toasts.error("Connect LinkedIn on this phone in Settings to react."); return }
    val prev = comment.key.let { commentReactions(commentReactions)[it] }
    // Tapping the type already chosen removes it.
    val unreact = prev == type
    setCommentReactions(commentReactions, if (unreact) commentReactions(commentReactions) - comment.key else commentReactions(commentReactions) + (comment.key to type))
    Haptic.light()
    scope.launch {
        // The clientSignal is sent only with a reactionThread, and its result is ignored.
        post.reactionThread?.let { LinkedInPhone.write(LinkedInVoyager.clientSignal(LinkedInVoyager.reactionIntent(type, isComment = true, unreact = unreact), it)) }
        val r = if (unreact) LinkedInPhone.write(LinkedInVoyager.unreact(urn)) else LinkedInPhone.write(LinkedInVoyager.react(urn, type))
        if (!r.ok) {
            // Rollback restores the earlier state: no previous reaction removes the key, otherwise
            // the previous type is put back.
            setCommentReactions(commentReactions, if (prev == null) commentReactions(commentReactions) - comment.key else commentReactions(commentReactions) + (comment.key to prev))
            Toasts.error("Couldn't react" + (r.error?.let { ": $it" } ?: "") + ".")
        }
    }
}
