package company.thetool.everything.features.inbox

/** Sends [conversation]'s own current status again, ignoring any failure — no toasts/haptics. */
internal suspend fun setStatusQuietly(conversation: InboxConversation) {
    // The Result is discarded, so a failed call leaves no trace.
    runCatching { InboxService.setStatus(conversation, conversation.statusId) }
}
