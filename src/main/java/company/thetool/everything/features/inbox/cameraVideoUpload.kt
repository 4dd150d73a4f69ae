package company.thetool.everything.features.inbox

import android.content.Context
import android.net.Uri

/**
 * The video side of the camera path. Renames the clip
 * video-XXmYYs.mp4 and hands it to the conversation's channel;
 * email waits for the upload before attaching.
 */
internal suspend fun cameraVideoUpload(
		context: Context,
		uri: Uri,
		convo: InboxConversation,
		tools: InboxComposerTools,
		onDelivered: (InboxMessage) -> Unit,
		onDraft: (String) -> Unit,
		draft: String,
) {
	val raw = readPicked(context, uri) ?: return

	/* X = minutes, Y = seconds, zero-padded. */
	val seconds = (raw.durationMs ?: 0) / 1000
	val minutes = seconds / 60
	val displaySeconds = String.format("%02d", seconds % 60)

	// Non-video types fall back to video/mp4 to match the .mp4 name.
	val file = raw.copy(
			filename = "video-${minutes}m${displaySeconds}s.mp4",
			mimeType = if (raw.isVideo) raw.mimeType else "video/mp4",
	)

	when {
		/* WhatsApp sends video directly up to 15 MB; larger clips take
		 * the second WhatsApp path below. */
		convo.channel == InboxChannel.Whatsapp && file.data.size <= 15728640 -> {
			val echo = echo("Video")
			runSend(tools, onDelivered, echo) {
				sendCameraMedia(convo, file)
			}
		}

		// Must follow the branch above: only WhatsApp clips over 15 MB reach here and go as
		// documents.
		convo.channel == InboxChannel.Whatsapp -> {
			val echo = echo("Video")
			runSend(tools, onDelivered, echo) {
				InboxComposerService.whatsappMedia(convo, file, asDocument = true)
			}
		}

		convo.channel == InboxChannel.Email -> {
			// The finally clears the busy state even if staging throws.
			tools.busy = true
			try {
				try {
					val video = InboxComposerService.uploadVideo(file)
					val durationLabel = "$minutes:$displaySeconds"
					tools.stage(
							file,
							"<a data-recording-embed href=\"${video.shareUrl}\" data-duration=\"$durationLabel\" target=\"_blank\" rel=\"noopener\" style=\"display:inline-block;text-decoration:none;max-width:100%;\"><img src=\"${video.previewUrl}\" alt=\"\u25b6 Watch recording ($durationLabel)\" width=\"480\" style=\"display:block;width:480px;max-width:100%;border-radius:8px;border:1px solid #e2e0da;\" /></a><p></p>",
					)
				} catch (e: Exception) {
					// A failed upload still attaches the file, just without the preview link.
					tools.stage(file)
				}
			} finally {
				tools.busy = false
			}
		}

		/* LinkedIn clips over 20 MB are hosted and linked in the draft. */
		convo.channel == InboxChannel.Linkedin && file.data.size > 20971520 -> {
			val video = runCatching { InboxComposerService.uploadVideo(file) }
			video.onSuccess { composed ->
				onDraft(if (draft.isEmpty()) composed.shareUrl else "$draft\n${composed.shareUrl}")
			}
			if (video.isFailure) tools.stage(file)
		}

		else -> tools.stage(file)
	}

	/* Removes the source video from the phone after a sent, staged, or
	 * hosted handoff. Its bytes were already read above. */
	runCatching { context.contentResolver.delete(uri, null, null) }
}
