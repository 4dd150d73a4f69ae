package company.thetool.everything.features.inbox

/**
 * Marks [conversation] read or unread. A failure to mark unread is ignored; a failure to
 * mark read is passed on to the caller.
 */
internal suspend fun setReadState(markRead: Boolean, conversation: InboxConversation) {
    if (markRead) {
        InboxService.markRead(conversation)
    } else {
        // Only unread failures are swallowed; markRead errors reach the caller.
        runCatching { InboxService.markUnread(conversation) }
    }
}
