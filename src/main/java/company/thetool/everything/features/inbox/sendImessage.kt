package company.thetool.everything.features.inbox

/**
 * Sends the iMessage text together with the storage paths of the staged files that have one.
 */
internal suspend fun sendImessage(convo: InboxConversation, text: String, staged: List<StagedFile>, durations: Map<String, Int>) {
    // Staged files lacking a storage path are dropped, not sent or reported.
    val paths = staged.mapNotNull { it.storagePath }
    InboxComposerService.imessageSend(
        c = convo,
        text = text,
        paths = paths,
        durations = durations,
    )
}
