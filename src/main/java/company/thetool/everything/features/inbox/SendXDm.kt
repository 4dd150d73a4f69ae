package company.thetool.everything.features.inbox

/** Uploads the first staged file and sends it with the text as an X DM. */
suspend fun sendXDm(staged: List<StagedFile>, xConv: String, text: String) {
    // An empty list throws here; files after the first are never sent.
    val m = InboxComposerService.xUploadDmMedia(staged[0].file)
    InboxComposerService.xSendDm(xConv, text, m)
}
