/*
 * Renames the note voice-note.m4a and sends it as Slack media.
 */
package company.thetool.everything.features.inbox

internal suspend fun sendVoiceNoteSlack(conversation: InboxConversation, note: ComposerFile) {
	val file = note.copy(filename = "voice-note.m4a")
	InboxComposerService.slackMedia(conversation, file)
}
