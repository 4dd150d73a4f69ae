package company.thetool.everything.features.inbox

private suspend fun sendVoiceNoteSlack(conversation: InboxConversation, note: ComposerFile) {
	// Every Slack voice note goes up under the same fixed name.
	val file = note.copy(name = "voice-note.m4a")
	InboxComposerService.slackMedia(conversation, file)
}
