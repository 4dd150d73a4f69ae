/*
 * Packs the arguments of one message bubble's content into a lambda that Compose can call later
 * with its own Composer and change bits. Each argument is captured at construction and handed
 * unchanged to messageBubbleContent on every invoke, so repeated calls render from the same
 * captured inputs.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composer

class MessageBubbleContentLambda(
    private val message: InboxMessage,
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val text0: String,
    private val text1: String,
    private val channel: InboxChannel,
    private val flag2: Boolean,
    private val text2: String,
    private val run: ReplyRun,
    private val replyTo: InboxMessage,
    private val actions: MessageActions,
    private val onAction: ((Any?) -> Unit)?,
    private val index0: Int,
    private val index1: Int,
    private val index2: Int,
) : kotlin.jvm.functions.Function2<Composer?, Int, kotlin.Unit> {
    /**
     * composer and changed come from the caller on each invocation and are forwarded as they are,
     * alongside the captured fields.
     */
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        messageBubbleContent(
            message = message,
            flag0 = flag0,
            flag1 = flag1,
            text0 = text0,
            text1 = text1,
            channel = channel,
            flag2 = flag2,
            text2 = text2,
            run = run,
            replyTo = replyTo,
            actions = actions,
            onAction = onAction,
            index0 = index0,
            index1 = index1,
            index2 = index2,
            composer = composer,
            changed = changed
        )
    }
}
