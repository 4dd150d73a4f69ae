/*
 * Uploads the note first; the post carries only the upload result and no text.
 */
package company.thetool.everything.features.inbox

internal suspend fun sendVoiceNoteWebsite(note: ComposerFile, conversation: InboxConversation) {
	val upload = InboxComposerService.websiteChatUpload(note)
	InboxComposerService.websiteChatPost(conversation, content = "", media = upload)
}
