package company.thetool.everything.features.inbox

/** Uploads and posts each staged file as its own message. The message text rides
 *  only on the first file; later messages send with empty text. */
suspend fun sendStagedFiles(staged: List<StagedFile>, convo: InboxConversation, text: String) {
    // An empty list posts nothing, so the text is not sent either.
    staged.forEachIndexed { i, f ->
        val att = InboxComposerService.websiteChatUpload(f.file)
        InboxComposerService.websiteChatPost(convo, if (i == 0) text else "", att)
    }
}
