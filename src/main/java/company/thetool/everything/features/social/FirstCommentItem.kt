package company.thetool.everything.features.social

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope

/**
 * Lazy-list item content that draws one comment through CommentRow, always with 0 as its second
 * argument. Each callback is cached across recompositions so CommentRow gets the same instances
 * while their inputs stay the same.
 */
internal class FirstCommentItem(
    private val comment: SocialComment,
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
) : (LazyItemScope, Composer, Int) -> Unit {
    override operator fun invoke(
        thisItem: LazyItemScope,
        composer: Composer,
        changedBits: Int,
    ) {
        var i = changedBits
        // Record whether the item scope changed unless the caller already did
        if (i and 6 == 0) {
            i = i or (if (composer.changed(thisItem)) 4 else 2)
        }
        // Skip only when bit 1 is clear, bit 2 marks the scope as unchanged, bit 16 is set and the
        // composer allows skipping. Any other case composes the row again.
        if (i and 19 == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Must pair with the traceEventEnd below. The key and label only name this group
                // in traces.
                traceEventStart(1701865538, i, -1, "company.thetool.everything.features.social.SocialThreadContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SocialThread.kt:532)")
            }
            val s = knownOf(known)
            val s2 = reactionsOf(commentReactions)
            // Each cached callback has its own keyed group, so its remembered slot is read and
            // written at the same position on every composition.
            composer.startReplaceGroup(116800020)
            val changed = composer.changed(close) or composer.changed(nav) or composer.changedInstance(
                context
            )
            val rememberedValue2 = composer.rememberedValue()
            val rememberedValue: Any?
            if (changed || rememberedValue2 === Composer.Empty) {
                val openPersonReference = OpenPersonReference(close, nav, known, context)
                composer.updateRememberedValue(openPersonReference)
                rememberedValue = openPersonReference
            } else {
                rememberedValue = rememberedValue2
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val function2 =
                rememberedValue as (SocialComment) -> Unit
            composer.startReplaceGroup(116800463)
            val changed2 = composer.changedInstance(scope) or composer.changedInstance(post)
            var rememberedValue3 = composer.rememberedValue()
            if (changed2 || rememberedValue3 === Composer.Empty) {
                val anonymousClass1: (SocialComment, String) -> Unit = { c, reaction ->
                    reactToComment(scope, commentReactions, post, c, reaction)
                }
                composer.updateRememberedValue(anonymousClass1)
                rememberedValue3 = anonymousClass1
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val function22 =
                rememberedValue3 as (SocialComment, String) -> Unit
            composer.startReplaceGroup(116800800)
            // Mask 14 covers the scope's flag bits, and 4 means the scope changed. Either that or
            // a different comment instance builds a new focus callback.
            val changed3 = (i and 14 == 4) or composer.changedInstance(comment)
            var rememberedValue4 = composer.rememberedValue()
            if (changed3 || rememberedValue4 === Composer.Empty) {
                val anonymousClass2 = { focusReply(comment, thisItem, replyingTo, focus) }
                composer.updateRememberedValue(anonymousClass2)
                rememberedValue4 = anonymousClass2
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val function3 = rememberedValue4 as () -> Unit
            // 48 sets bits 16 and 32 of CommentRow's changed flags, the slot of its second
            // argument, which here is the constant 0.
            CommentRow(
                comment,
                0,
                isX,
                s,
                s2,
                function2,
                function22,
                function3,
                composer,
                48
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    companion object {
        // Marks the comment as the reply target and moves focus to the input, ignoring focus failures
        private fun focusReply(
            comment: SocialComment,
            itemScope: LazyItemScope,
            replyingToState: MutableState<SocialComment?>,
            focusRequester: FocusRequester,
        ) {
            // The reply target is set before focusing, so it stays set even when requestFocus
            // throws.
            setReplyingTo(replyingToState, comment)
            runCatching { focusRequester.requestFocus() }
        }
    }
}
