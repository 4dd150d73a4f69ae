package company.thetool.everything.features.inbox

import kotlinx.coroutines.delay

/**
 * Waits [delayMs], then posts the text through [InboxComposerService.slackText].
 * A failure of the send is ignored.
 */
internal suspend fun sendScheduledTextAfterDelay(delayMs: Long, convo: InboxConversation, text: String) {
    // Cancelling during the wait throws here and skips the send.
    delay(delayMs)
    runCatching { InboxComposerService.slackText(convo, text) }
}
