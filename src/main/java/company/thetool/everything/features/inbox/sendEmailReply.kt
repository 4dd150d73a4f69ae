/*
 * Hands the email reply for the thread to InboxComposerService.emailSend unchanged.
 */
package company.thetool.everything.features.inbox

internal suspend fun sendEmailReply(convo: InboxConversation, thread: InboxThread, reply: InboxComposerService.EmailReply) {
    InboxComposerService.emailSend(convo, thread, reply)
}
