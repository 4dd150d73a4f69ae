package company.thetool.everything.features.inbox

/**
 * Posts the text to the conversation through [InboxComposerService.slackText].
 */
internal suspend fun sendScheduledText(convo: InboxConversation, text: String) {
    // Exceptions from the send reach the caller; nothing is caught here.
    InboxComposerService.slackText(convo, text)
}
