package company.thetool.everything.features.inbox

/**
 * Sends every staged file through [InboxComposerService.whatsappMedia], each with the draft text.
 */
internal suspend fun sendStagedMedia(staged: List<StagedFile>, convo: InboxConversation, text: String) {
    // Text repeats with each file; an empty list sends no text.
    staged.forEach { InboxComposerService.whatsappMedia(convo, it.file, text) }
}
