package company.thetool.everything.features.inbox

import company.thetool.everything.data.WorkspaceBusEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a downstream collector and passes on only the events for one conversation. Mail cards
 * match on scope alone.
 */
internal class ConversationFilterCollector(
    private val collector: FlowCollector<WorkspaceBusEvent>,
    private val conversation: InboxConversation,
) : FlowCollector<WorkspaceBusEvent> {
    override suspend fun emit(value: WorkspaceBusEvent) {
        val relevant = if (conversation.channel == InboxChannel.Email) {
            // Any mail event reloads an open mail card.
            value.scope == "email"
        } else {
            // Inbox events without an entity always pass. Otherwise the entity
            // must be this card's channel; iMessage events then pass, while
            // other channels are filtered to this conversation when ids are given.
            value.scope == "inbox" && (value.entity == null || (
                value.entity == conversation.channel.busEntity && (
                                        value.entity == "imessage" ||
                        value.ids?.let { ids ->
                            conversation.conversationRef in ids
                        } ?: true
                )
            ))
        }
        // Events that fail the check are dropped rather than buffered, so downstream never reloads
        // for them.
        if (relevant) collector.emit(value)
    }
}
