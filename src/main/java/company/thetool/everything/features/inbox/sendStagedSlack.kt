/*
 * Sends each staged file through slackMedia, then the text through slackText, skipping empty text.
 */
package company.thetool.everything.features.inbox

internal suspend fun sendStagedSlack(staged: List<StagedFile>, text: String, convo: InboxConversation) {
    staged.forEach { InboxComposerService.slackMedia(convo, it.file) }
    if (text.isNotEmpty()) InboxComposerService.slackText(convo, text)
}
