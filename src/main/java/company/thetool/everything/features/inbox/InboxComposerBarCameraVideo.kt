package company.thetool.everything.features.inbox

// Uploads the video and sends its share link as a text message.
internal suspend fun sendCameraVideo(
    file: ComposerFile,
    conversation: InboxConversation,
) {
    // If the upload throws, no text message is sent.
    val uploaded = InboxComposerService.uploadVideo(file)
    InboxComposerService.whatsappText(conversation, "🎥 ${uploaded.shareUrl}")
}
