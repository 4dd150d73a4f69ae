/*
 * Draws one comment as lazy-list item content by handing CommentRow the comment, its depth d, the
 * saved keys and reactions read from the caller's shared state, and three callbacks. The known,
 * commentReactions and replyingTo state holders are shared with the caller, so the callbacks act
 * on the same maps and reply target the rest of the screen reads.
 */
package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope

/**
 * Same item content as FirstCommentItem, except that the depth comes from d rather than the
 * constant 0.
 */
internal class SecondCommentItem(
    private val comment: SocialComment,
    private val d: Int,
    private val isX: Boolean,
    private val close: () -> Unit,
    private val nav: AppNav,
    private val context: Context,
    private val scope: CoroutineScope,
    private val post: SocialPost,
    private val known: MutableState<Map<String, String>>,
    private val commentReactions: MutableState<Map<String, String>>,
    private val replyingTo: MutableState<SocialComment?>,
    private val focus: FocusRequester,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val savedKeys = knownOf(known)
        val reactions = reactionsOf(commentReactions)
        // Only close, nav and context are keys, because known is a state holder whose current
        // value is read when the callback runs.
        val openPersonAction: (SocialComment) -> Unit = remember(close, nav, context) { { c -> openPerson(close, nav, known, context, c) } }
        val react: (SocialComment, String) -> Unit = remember(scope, post) {
            { c, reaction -> reactToComment(scope, commentReactions, post, c, reaction) }
        }
        // Keyed on comment alone, so changing only replyingTo or focus keeps the old callback.
        val reply: () -> Unit = remember(comment) { { focusReply(comment, replyingTo, focus) } }
        CommentRow(comment, d, isX, savedKeys, reactions, openPersonAction, react, reply)
    }

    companion object {
        // Marks the comment as the reply target and moves focus to the input, ignoring focus failures
        private fun focusReply(
            comment: SocialComment,
            replyingToState: MutableState<SocialComment?>,
            focusRequester: FocusRequester,
        ) {
            setReplyingTo(replyingToState, comment)
            // Any exception from requestFocus is dropped, so the reply target set above stays set.
            runCatching { focusRequester.requestFocus() }
        }
    }
}
