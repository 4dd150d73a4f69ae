/*
 * A (String) -> Unit function object that forwards the selected tag value to onTagSelected. The
 * captured actions, dialog flags, navigation and tag state go along with it.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import company.thetool.everything.nav.AppNav

import kotlinx.coroutines.CoroutineScope

/** onTagSelected forwarding lambda. */
class ConversationCardTagLambda(
    private val actions: MessageActions,
    private val scope: CoroutineScope,
    private val scheduleOpen: MutableState<Boolean>,
    private val replyOpen: MutableState<Boolean>,
    private val convo: InboxConversation,
    private val onChanged: () -> Unit,
    private val nav: AppNav,
    private val tags: MutableState<List<InboxTag>>,
    private val tagsWired: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // scheduleOpen, replyOpen and tagsWired are all MutableState<Boolean>, so a swapped order
        // would compile unnoticed.
        onTagSelected(
            actions,
            scope,
            scheduleOpen,
            replyOpen,
            convo,
            onChanged,
            nav,
            tags,
            tagsWired,
            value,
        )
    }
}
