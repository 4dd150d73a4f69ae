/*
 * Sends the note as WhatsApp media with the ptt flag set.
 */
package company.thetool.everything.features.inbox

internal suspend fun sendVoiceNoteWhatsapp(conversation: InboxConversation, note: ComposerFile) {
	InboxComposerService.whatsappMedia(conversation, note, ptt = true)
}
