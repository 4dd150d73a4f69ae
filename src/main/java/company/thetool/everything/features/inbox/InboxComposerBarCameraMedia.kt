/*
 * Hands a captured file to InboxComposerService.whatsappMedia for the conversation, unchanged.
 */
package company.thetool.everything.features.inbox

internal suspend fun sendCameraMedia(
    conversation: InboxConversation,
    file: ComposerFile,
) {
    InboxComposerService.whatsappMedia(conversation, file)
}
