/*
 * Runs the reply bar of an inbox conversation and routes each kind of send (typed text, staged
 * attachments, voice notes, video notes and scheduled messages) to the path for the conversation's
 * channel. A per-conversation InboxComposerTools holds the shared state: staged items, recipients,
 * follow-up, the notice line, the recorder and the busy flag. The composable keeps only the open
 * flags for its sheets, the picker and camera launchers and the email undo window. Sends that
 * deliver something themselves go through runSend, which sets busy, posts a local echo through
 * onDelivered and commits the follow-up only on success. Each send path clears the draft and
 * staged items first and puts them back when the send fails.
 */
package company.thetool.everything.features.inbox

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Dates
import company.thetool.everything.ui.MainActivity
import company.thetool.everything.ui.kit.Composer
import company.thetool.everything.ui.kit.ComposerRecording
import company.thetool.everything.ui.kit.ComposerUndo
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PanelRow
import company.thetool.everything.ui.kit.RisingCard
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.plainTap
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reply composer for an inbox conversation, with its attach, schedule, GIF,
// emoji, follow-up and recipient sheets and the per-channel send/schedule paths.
@Composable
fun InboxComposerBar(
    convo: InboxConversation,
    thread: InboxThread?,
    draft: String,
    onDraft: (String) -> Unit,
    focus: FocusRequester,
    enabled: Boolean,
    onFocus: (Boolean) -> Unit,
    onSendText: (String) -> Unit,
    onDelivered: (InboxMessage) -> Unit,
) {
    // The context is used for the content resolver, the recorder and to reach MainActivity for the
    // microphone permission.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on convo.id, so opening another conversation builds fresh tools with no staged items
    // or recipients. Within one conversation the same instance survives recomposition. Its scope
    // belongs to this composition.
    val tools = remember(convo.id) { InboxComposerTools(convo, scope) }
    val caps = tools.caps

    var attachOpen by remember { mutableStateOf(false) }
    var scheduleOpen by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than only a delegate, because the GIF sheet content
    // receives it and can close itself.
    val gifOpenState = remember { mutableStateOf(false) }
    var gifOpen by gifOpenState
    var emojiOpen by remember { mutableStateOf(false) }
    var followUpOpen by remember { mutableStateOf(false) }
    var recipientsOpen by remember { mutableStateOf(false) }

    // undo drives the email undo banner; undoJob is the coroutine of the current undo window,
    // compared by identity inside send.
    val undo = remember { mutableStateOf<ComposerUndo?>(null) }
    val undoJob = remember { mutableStateOf<Job?>(null) }

    // Reload the follow-up state whenever the open conversation changes.
    LaunchedEffect(convo.id) { tools.loadFollowUp() }

    // Email replies pre-fill their recipients from the thread; re-seeded when the
    // newest message changes.
    val newestMessageId = thread?.emailMessages?.lastOrNull()?.id
    // Keyed on the id of the newest email message, which is null while there is no thread, so a
    // new incoming email re-seeds To and Cc.
    LaunchedEffect(newestMessageId) {
        if (convo.channel == InboxChannel.Email) thread?.let { tools.seedRecipients(it) }
    }

    // X takes at most 2 picks per send; other channels 10.
    val libraryLimit = if (convo.channel == InboxChannel.X) 2 else 10
    // Picked media go to tools.stagePhotos in this composition's scope, so staging stops if the
    // bar leaves composition.
    val photos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = libraryLimit),
    ) { uris ->
        scope.launch { tools.stagePhotos(uris, convo, context) }
    }

    val files = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { stagePickedFiles(uris, context, tools) }
    }

    // CaptureVideo records into the MediaStore row created in `openCamera` and reports
    // whether it saved. A cancelled capture deletes that empty row again.
    var videoUri by remember { mutableStateOf<Uri?>(null) }
    // videoUri is set by openCamera just before launching. A result arriving with no Uri recorded
    // is ignored.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { saved ->
        val uri = videoUri ?: return@rememberLauncherForActivityResult
        // Cleared before handling, so a later result can't reuse this row.
        videoUri = null
        if (saved) {
            // Uploads with the draft as it was when the result arrived.
            scope.launch { cameraVideoUpload(context, uri, convo, tools, onDelivered, onDraft, draft) }
        } else {
            // A failing delete is swallowed, so a cancelled capture never crashes the bar.
            runCatching { context.contentResolver.delete(uri, null, null) }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The notice is a (message, isError) pair. Tapping it clears it.
        tools.notice?.let { (message, isError) ->
            Text(
                message,
                style = Type.sans(12.sp, color = if (isError) Palette.danger else Palette.secondary),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                    .plainTap { tools.notice = null },
            )
        }

        // Reports focus for the whole composer subtree through hasFocus, not only the text field.
        Box(Modifier.onFocusChanged { onFocus(it.hasFocus) }) {
            // Each tool callback is passed only when the channel's caps allow it and the bar is
            // enabled, otherwise null. recipientCount only checks caps.recipients, so it is still
            // passed while the bar is disabled.
            Composer(
                value = draft,
                onChange = onDraft,
                onSend = { text ->
                    // While the composer is disabled, sending says why instead.
                    if (enabled) send(thread, convo, tools, text, onDraft, onSendText, scope, undoJob, undo, onDelivered)
                    else thread?.reply?.disabledReason?.let { tools.say(it, true) }
                },
                placeholder = thread?.reply?.placeholder ?: "Write a message...",
                focus = focus,
                sendAction = "Send reply",
                undo = undo.value,
                attach = if (caps.attach && enabled) { { attachOpen = true } } else null,
                gif = if (caps.gif && enabled) { { gifOpen = true } } else null,
                voice = if (caps.voice && enabled) { { startVoice(context, tools) } } else null,
                video = if (caps.video && enabled) { { openCamera(context, tools, { videoUri = it }) { cameraLauncher.launch(it) } } } else null,
                schedule = if (caps.schedule && enabled) { { scheduleOpen = true } } else null,
                emoji = if (caps.emoji && enabled) { { emojiOpen = true } } else null,
                recipients = if (caps.recipients && enabled) { { recipientsOpen = true } } else null,
                recipientCount = if (caps.recipients) tools.to.size + tools.cc.size else null,
                followUp = if (caps.followUp && enabled) { { followUpOpen = true } } else null,
                followUpActive = tools.followUpActive,
                staged = tools.stagedForComposer,
                onRemoveStaged = { tools.remove(it) },
                recording = tools.recorder.startedAt?.let {
                    // A recording is passed only while the recorder has a start time. Its send
                    // hands off to finishVoice.
                    ComposerRecording(
                        startedAt = it,
                        onCancel = { tools.recorder.cancel() },
                        onSend = { finishVoice(convo, tools, onDelivered, scope) },
                    )
                },
                busy = tools.busy,
                collapsible = false,
                horizontalPadding = 12.dp,
                cornerRadius = Metrics.concentric(14.dp),
            )
        }
    }

    // Attach sheet: the photo library, plus a file picker on channels other than X.
    RisingCard(
        open = attachOpen,
        onDismiss = { attachOpen = false },
    ) {
        SheetHeader("Attach", { attachOpen = false })
        Column(modifier = Modifier.padding(bottom = 10.dp), verticalArrangement = Arrangement.Top) {
            PanelRow("Photo Library", Icon.camera) {
                attachOpen = false
                val mediaType = if (convo.channel == InboxChannel.X) {
                    ActivityResultContracts.PickVisualMedia.ImageAndVideo
                } else {
                    ActivityResultContracts.PickVisualMedia.ImageAndVideo
                }
                // How many items can be picked comes from the launcher's maxItems, not from this
                // request.
                photos.launch(PickVisualMediaRequest(mediaType))
            }
            if (convo.channel != InboxChannel.X) {
                PanelRow("Choose File", Icon.file) { attachOpen = false; files.launch("*/*") }
            }
        }
    }

    // Each of these sheets is composed only while its flag is true, so closing one discards its
    // content state.
    if (scheduleOpen) {
        StandardSheet(onDismiss = { scheduleOpen = false }) {
            InboxScheduleContent(
                onClose = { scheduleOpen = false },
                onSchedule = { at, whenLabel ->
                    scheduleOpen = false
                    schedule(thread, draft, convo, tools, onDraft, scope, onDelivered, at, whenLabel)
                },
            )
        }
    }
    if (gifOpen) {
        StandardSheet(onDismiss = { gifOpen = false }) {
            // InboxComposerBarContent returns a function that is applied to the sheet's receiver
            // scope.
            InboxComposerBarContent(scope, convo, tools, gifOpenState)(this)
        }
    }
    if (emojiOpen) {
        StandardSheet(onDismiss = { emojiOpen = false }) {
            EmojiPickerContent { emoji ->
                emojiOpen = false
                // The emoji is appended to the end of the draft, whatever the cursor position.
                onDraft(draft + emoji)
            }
        }
    }
    if (followUpOpen) {
        StandardSheet(onDismiss = { followUpOpen = false }) {
            InboxFollowUpContent(tools, onDismiss = { followUpOpen = false })
        }
    }
    if (recipientsOpen) {
        StandardSheet(onDismiss = { recipientsOpen = false }) {
            InboxRecipientsContent(tools, close = { recipientsOpen = false })
        }
    }
}

/** Local copy of an outgoing message, shown once the send succeeds. */
internal fun echo(text: String, note: String? = null) = InboxMessage(
    id = UUID.randomUUID().toString(),
    text = text,
    isOutbound = true,
    sentAt = Dates.iso(),
    senderName = "You",
    pending = note,
)

/**
 * Runs one send with busy set. If block returns, it clears the notice, delivers the optimistic
 * echo, commits the follow-up and returns true. Any Exception becomes an error notice and the
 * result is false. For example, an exception with a null message shows "Didn't send." after the
 * trim.
 */
internal suspend fun runSend(
    tools: InboxComposerTools,
    onDelivered: (InboxMessage) -> Unit,
    optimistic: InboxMessage,
    block: suspend () -> Unit,
): Boolean {
    tools.busy = true
    var sent = false
    try {
        block()
        tools.notice = null
        // The echo appears only after block has returned without throwing.
        onDelivered(optimistic)
        tools.commitFollowUp()
        sent = true
    } catch (e: Exception) {
        // Callers put the typed text back into the composer when this fails.
        tools.say("Didn't send. ${e.message.orEmpty()}".trim(), true)
    } finally {
        // Reset in finally, so busy can't stay set after a failure.
        tools.busy = false
    }
    return sent
}

/**
 * Sends the draft with whatever is staged. Email waits out an undo window. Other channels with
 * staged items launch a channel-specific send in the app session's scope. Plain text goes straight
 * to onSendText.
 */
private fun send(
    thread: InboxThread?,
    convo: InboxConversation,
    tools: InboxComposerTools,
    draft: String,
    onDraft: (String) -> Unit,
    onSendText: (String) -> Unit,
    scope: CoroutineScope,
    undoJob: MutableState<Job?>,
    undo: MutableState<ComposerUndo?>,
    onDelivered: (InboxMessage) -> Unit,
) {
    // Without a loaded thread, nothing is sent.
    val thread = thread ?: return
    val staged = tools.staged

    if (convo.channel == InboxChannel.Email) {
        // Staged items that carry inlineHtml go into the body; the rest become file attachments.
        val inline = staged.mapNotNull { it.inlineHtml }.joinToString("")
        val attached = staged.filter { it.inlineHtml == null }.map { it.file }
        // Checked before anything is cleared; onDraft(draft) keeps the typed text in place.
        if (tools.to.isEmpty()) { tools.say("Need at least one recipient", true); onDraft(draft); return }
        val reply = InboxComposerService.EmailReply(
            to = tools.to, cc = tools.cc,
            html = (if (draft.isNotEmpty()) InboxFormat.html(draft) else "") + inline,
            attachments = attached,
        )
        // The typed text and staged items are cleared while the undo window runs, and restored by
        // undo or by a failed send.
        tools.staged = emptyList()
        onDraft("")
        // The email goes out after a five-second window in which it can be undone. An earlier
        // email still in its window keeps its own timer and goes out when that window ends.
        val startedAt = System.currentTimeMillis()
        fun receded(progress: Float) { undo.value = undo.value?.copy(progress = progress) }
        // The undo action cancels the pending job, hides the banner and restores the draft and
        // staged items captured here.
        undo.value = ComposerUndo(0f) {
            undoJob.value?.cancel(); undoJob.value = null; undo.value = null
            onDraft(draft); tools.staged = staged
        }
        // In the app session's scope, so leaving the conversation during the window doesn't drop the email.
        undoJob.value = AppSession.scope.launch {
            // self lets this job tell whether it is still the current window. A newer email
            // replaces undoJob, and this loop then stops moving the banner but keeps timing.
            val self = coroutineContext[Job]
            while (isActive) {
                // Elapsed time over five seconds: after 2,500 ms the progress is 0.5; at 5,000 ms
                // it reaches 1 and the loop ends. It is refreshed about every 80 ms.
                val progress = (System.currentTimeMillis() - startedAt) / 5_000f
                if (progress >= 1f) break
                // Only the progress update depends on the check; the delay runs on every pass.
                if (undoJob.value === self) receded(progress); delay(80)
            }
            // Hides the banner only when it still belongs to this email, so a newer email's banner
            // stays.
            if (undoJob.value === self) {
                undo.value = null
                undoJob.value = null
            }
            // With an empty draft, the echo reads "[Attachment]".
            val sent = runSend(tools, onDelivered, echo(draft.ifEmpty { "[Attachment]" })) {
                sendEmailReply(convo, thread, reply)
            }
            if (!sent) { onDraft(draft); tools.staged = staged }
        }
        return
    }

    // With nothing staged, the text goes to onSendText and the follow-up is committed at once,
    // without waiting for a result.
    if (staged.isEmpty()) { onSendText(draft); tools.commitFollowUp(); return }
    // iMessage/Messages send attachments by storage path, so every upload has to
    // be finished first.
    if ((convo.channel == InboxChannel.Imessage || convo.channel == InboxChannel.Messages) &&
        staged.any { it.storagePath == null }
    ) {
        tools.say("Still uploading. Send again once the attachment finishes.")
        onDraft(draft); return
    }
    // Staged items and the typed text are cleared before the send runs. They are put back below if it fails.
    tools.staged = emptyList()
    onDraft("")
    val text = draft
    // The label comes from the first staged item only. For example, empty text with an image first
    // gives "[image]", even if videos follow.
    val file = staged.first().file
    val label = text.ifEmpty {
        when {
            file.isImage -> "[image]"
            file.isVideo -> "[video]"
            file.isAudio -> "[audio]"
            else -> "[Attachment]"
        }
    }

    // In the app session's scope, so leaving the conversation while it sends doesn't drop the message.
    AppSession.scope.launch {
        val sent = when (convo.channel) {
            InboxChannel.Whatsapp -> runSend(tools, onDelivered, echo(label)) {
                sendStagedMedia(staged, convo, text)
            }
            InboxChannel.Slack -> runSend(tools, onDelivered, echo(label)) {
                sendStagedSlack(staged, text, convo)
            }
            // The Mac does the actual sending; the echo says so.
            InboxChannel.Imessage, InboxChannel.Messages -> {
                // Maps each storage path to a duration in whole seconds, rounded to the nearest:
                // 1,499 ms gives 1 and 1,500 ms gives 2. Items missing a path or a duration are
                // left out.
                val durations = staged.mapNotNull { item ->
                    val path = item.storagePath
                    val duration = item.file.durationMs
                    if (path != null && duration != null) {
                        path to ((duration + 500) / 1000)
                    } else null
                }.toMap()
                runSend(tools, onDelivered, echo(label, note = "Sending from your Mac")) {
                    sendImessage(convo, text, staged, durations)
                }
            }
            InboxChannel.Linkedin -> runSend(tools, onDelivered, echo(label, note = "Queued for your browser extension")) {
                scheduleLinkedin(convo, thread, text, staged)
            }
            InboxChannel.Chat -> runSend(tools, onDelivered, echo(label)) {
                sendStagedFiles(staged, convo, text)
            }
            InboxChannel.X -> {
                // X needs the thread's xConversationId. Without it the result is false, and the
                // draft and staged items are restored with no notice.
                val conversationId = thread.context["xConversationId"]
                if (conversationId == null) false
                else runSend(tools, onDelivered, echo(label, note = "Queued for your browser extension")) {
                    sendXDm(staged, conversationId, text)
                }
            }
            else -> { onSendText(text); true }
        }
        // Puts back exactly what was cleared before the send.
        if (!sent) { onDraft(text); tools.staged = staged }
    }
}

/**
 * Schedules the trimmed draft for `at` on the conversation's channel; `whenLabel`
 * is shown in the confirmation.
 */
private fun schedule(
    thread: InboxThread?,
    draft: String,
    convo: InboxConversation,
    tools: InboxComposerTools,
    onDraft: (String) -> Unit,
    scope: CoroutineScope,
    onDelivered: (InboxMessage) -> Unit,
    at: Instant,
    whenLabel: String,
) {
    // Without a loaded thread, nothing is scheduled.
    val thread = thread ?: return
    val text = draft.trim()
    val staged = tools.staged
    // Runs in the composition scope, unlike send. busy is managed here, not through runSend.
    scope.launch {
        tools.busy = true
        try {
            when (convo.channel) {
                InboxChannel.Email -> {
                    val inline = staged.mapNotNull { it.inlineHtml }.joinToString("")
                    val attached = staged.filter { it.inlineHtml == null }.map { it.file }
                    val reply = InboxComposerService.EmailReply(
                        to = tools.to,
                        cc = tools.cc,
                        html = (if (text.isNotEmpty()) InboxFormat.html(text) else "") + inline,
                        attachments = attached,
                    )
                    // The draft and staged items are cleared only after the service returns, so a
                    // thrown failure leaves them in place. This confirmation formats `at` in the
                    // device zone instead of using whenLabel.
                    InboxComposerService.emailSchedule(convo, thread, reply, at)
                    onDraft("")
                    tools.staged = emptyList()
                    tools.say("Reply scheduled for ${
                        DateTimeFormatter.ofPattern("EEE, d MMM, h:mm a")
                            .format(at.atZone(ZoneId.systemDefault()))
                    }")
                }
                InboxChannel.Whatsapp -> {
                    // An early return still runs finally, so busy is reset, but the haptic is
                    // skipped.
                    if (text.isEmpty()) { tools.say("Type a message first", true); return@launch }
                    InboxComposerService.whatsappSchedule(convo, text, at)
                    onDraft("")
                    tools.say("Message scheduled for $whenLabel")
                }
                InboxChannel.Slack -> {
                    // Empty text returns without a notice.
                    if (text.isEmpty()) return@launch
                    // Slack is scheduled on the device: a time already due sends now,
                    // otherwise a timer in the app session sends it later.
                    onDraft("")
                    // Milliseconds from now until `at`. A time 90,000 ms ahead starts a timer; a
                    // time already passed gives zero or less and sends now.
                    val delay = at.toEpochMilli() - System.currentTimeMillis()
                    if (delay <= 0L) {
                        val sent = runSend(tools, onDelivered, echo(text)) {
                            sendScheduledText(convo, text)
                        }
                        // Restores the untrimmed draft.
                        if (!sent) onDraft(draft)
                        return@launch
                    } else {
                        tools.say("Message scheduled for $whenLabel")
                        // The timer runs in the app session's scope, so it outlives this composer.
                        // It sends the text only; staged items stay staged.
                        AppSession.scope.launch { sendScheduledTextAfterDelay(delay, convo, text) }
                    }
                }
                InboxChannel.Imessage, InboxChannel.Messages -> {
                    // Needs text or at least one staged item.
                    if (text.isEmpty() && staged.isEmpty()) return@launch
                    // Scheduling passes storage paths, so every upload must have finished.
                    if (staged.any { it.storagePath == null }) {
                        tools.say("Still uploading. Schedule again once the attachment finishes.")
                        return@launch
                    }
                    val durations = staged.mapNotNull { item ->
                        val path = item.storagePath
                        val duration = item.file.durationMs
                        if (path != null && duration != null) {
                            // Same rounding to whole seconds as the send path.
                            path to ((duration + 500) / 1_000)
                        } else null
                    }.toMap()
                    val paths = staged.mapNotNull { it.storagePath }
                    val warnings = InboxComposerService.imessageSchedule(
                        convo, text, at, paths, durations,
                    )
                    onDraft("")
                    tools.staged = emptyList()
                    // Warnings returned by the service replace the confirmation, joined by spaces.
                    // An empty list gives the default message.
                    val message = warnings.takeIf { it.isNotEmpty() }?.joinToString(" ")
                        ?: "Message scheduled for $whenLabel"
                    tools.say(message)
                }
                InboxChannel.Linkedin -> {
                    if (text.isEmpty() && staged.isEmpty()) {
                        tools.say("Type a message or attach media first", true); return@launch
                    }
                    InboxComposerService.linkedinSchedule(
                        convo, thread, text, at, staged.map { it.file },
                    )
                    onDraft("")
                    tools.staged = emptyList()
                    // Appends the staged count, e.g. " with 2 attachment(s)".
                    tools.say("Message scheduled for $whenLabel" +
                        if (staged.isNotEmpty()) " with ${staged.size} attachment(s)" else "")
                }
                else -> return@launch
            }
            // Reached only when a channel branch completes without returning early.
            Haptic.success()
        } catch (e: Exception) {
            // Uses the exception message, or a generic text when it is null or empty.
            tools.say(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to schedule", true)
        } finally {
            tools.busy = false
        }
    }
}

// Asks MainActivity for microphone access before recording; from any other
// context it tries to record straight away.
private fun startVoice(context: Context, tools: InboxComposerTools) {
    // start returns false when recording couldn't begin, which is reported as a microphone
    // permission problem.
    fun beginRecording() {
        val started = tools.recorder.start(context)
        if (!started) tools.say("Turn on microphone access for everything in Settings to record a voice note.", true)
    }
    (context as? MainActivity)?.requestMicrophone { granted ->
        if (granted) {
            // Called from the permission callback, so recording starts only after the answer.
            beginRecording()
        } else {
            tools.say("Turn on microphone access for everything in Settings to record a voice note.", true)
        }
    } ?: beginRecording()
}

private fun finishVoice(
    convo: InboxConversation,
    tools: InboxComposerTools,
    onDelivered: (InboxMessage) -> Unit,
    scope: CoroutineScope,
) {
    // stop returns null when there is no recording to send, and then nothing happens.
    val file = tools.recorder.stop() ?: return
    // Runs in the composition scope, so the send stops if the bar leaves composition.
    scope.launch {
        when (convo.channel) {
            // Each of these channels sends the recording directly, with the echo text "Voice
            // note".
            InboxChannel.Whatsapp -> runSend(tools, onDelivered, echo("Voice note")) {
                sendVoiceNoteWhatsapp(convo, file)
            }
            InboxChannel.Slack -> runSend(tools, onDelivered, echo("Voice note")) {
                sendVoiceNoteSlack(convo, file)
            }
            InboxChannel.Chat -> runSend(tools, onDelivered, echo("Voice note")) {
                sendVoiceNoteWebsite(file, convo)
            }
            else -> {
                // Other channels get the recording staged as an attachment.
                tools.stage(file)
            }
        }
    }
}

/**
 * Creates a MediaStore video row and opens the camera to record a video note into it.
 */
private fun openCamera(
    context: Context,
    tools: InboxComposerTools,
    setUri: (Uri?) -> Unit,
    launch: (Uri) -> Unit,
) {
    // The row has to exist before the camera opens, and this needs API 29+.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Without the row there is nothing for the camera to record into, so the video note is not
        // started.
        tools.say("The camera isn't available for video notes on this phone.", true)
        return
    }
    // The display name carries the current time in milliseconds, so each note gets its own name.
    val values = ContentValues().apply {
        put(
            MediaStore.Video.Media.DISPLAY_NAME,
            "video-note-${System.currentTimeMillis()}.mp4",
        )
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
    }
    // insert returns null when the row can't be created, which is reported as no camera.
    val uri = context.contentResolver.insert(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        values,
    )
    // Nothing is launched, and videoUri stays unset.
    if (uri == null) {
        tools.say("The camera isn't available on this device.", true)
        return
    }
    // Set before launching, so the result callback can find the row.
    setUri(uri)
    // If launching throws (for example, no activity can handle the capture), the Uri is forgotten
    // and the empty row is removed.
    runCatching { launch(uri) }.onFailure {
        setUri(null)
        runCatching { context.contentResolver.delete(uri, null, null) }
        tools.say("The camera isn't available on this device.", true)
    }
}

/**
 * Reads a picked Uri's display name, MIME type, bytes and, for video and audio,
 * its duration on the IO dispatcher. Returns null if anything fails or the
 * stream can't be opened.
 */
internal suspend fun readPicked(context: Context, uri: Uri): ComposerFile? = withContext(Dispatchers.IO) {
    // Any exception in the block gives null through getOrNull.
    runCatching {
        val resolver = context.contentResolver
        // Stays "file" when the provider has no display name or returns null for it.
        var name = "file"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { name = it }
        }
        // Falls back to a generic binary type when the provider reports none.
        val type = resolver.getType(uri) ?: "application/octet-stream"
        // Reads the whole stream into memory. A null stream returns null for the whole read.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null

        // One metadata probe for video and audio; null when it can't be read.
        val durationMs = if (type.startsWith("video/") || type.startsWith("audio/")) {
            // A second read of the same Uri, used only for the duration.
            MediaMetadataRetriever().let { retriever ->
                try {
                    retriever.setDataSource(context, uri)
                    // The duration is a string of milliseconds. A missing or non-numeric value
                    // gives null.
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()
                } catch (_: Exception) {
                    null
                } finally {
                    // Released in finally, even when setDataSource throws.
                    runCatching { retriever.release() }
                }
            }
        } else null

        // durationMs stays null for every type other than video and audio.
        ComposerFile(bytes, name, type, durationMs)
    }.getOrNull()
}
