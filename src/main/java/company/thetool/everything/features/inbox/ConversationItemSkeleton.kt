package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Skeleton bubbles shown in place of the conversation's messages. */
@Composable
internal fun LazyItemScope.ConversationItemSkeleton(convo: InboxConversation) {
    // Only the channel is used; the conversation's other fields are ignored.
    ThreadSkeleton(convo.channel)
}
