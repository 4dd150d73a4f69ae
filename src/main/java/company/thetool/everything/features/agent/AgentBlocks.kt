/*
 * Renders the agent's email and message draft blocks inside chat as editable cards and sends them
 * when the user taps the button. AgentBlockView picks a card from the block type and channel, and
 * otherwise shows a skeleton while streaming or the raw code block. Each card keeps its edited
 * text, status and attachments in state keyed by the raw block source, so a new source resets
 * them. Status starts as Sent when AgentBlocks holds the source's fingerprint, and only a
 * successful send records it. Email goes to the gmail send route as JSON or multipart, while
 * message drafts go through sendMessageDraft or are copied when no addressable id exists.
 */
package company.thetool.everything.features.agent

import android.util.Base64
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.data.bool
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import java.net.URLEncoder
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Agent blocks that render draft cards in chat and send them.
 */
@Composable
internal fun AgentBlockView(type: String, source: String, streaming: Boolean) {
    // Keyed on source, so the block is read again only when its text changes, for example as more
    // of it streams in.
    val data = remember(source) { AgentBlocks.obj(source) }
    val channel = data?.get("channel").string
    // Branch order matters: an email-draft always gets the email card, and a message-draft whose
    // channel is "Email" in any case also gets it. Otherwise the draft needs a channel that
    // AgentDraftChannel recognises.
    when {
        data != null && type == "email-draft" -> AgentEmailDraftCard(data, source)
        data != null && type == "message-draft" && channel?.lowercase() == "email" ->
            AgentEmailDraftCard(data, source)
        data != null && type == "message-draft" && AgentDraftChannel.parse(channel) != null ->
            AgentMessageDraftCard(AgentDraftChannel.parse(channel)!!, data, source)
        // Once streaming ends and the object is still missing or the channel is unknown, control
        // falls to the code block, so the raw text is what the user sees.
        streaming && (type == "email-draft" || type == "message-draft") ->
            AgentEmailDraftSkeleton()
        else -> AgentCodeBlock(source)
    }
}

/** The rounded, bordered card every draft sits in. */
@Composable
private fun DraftCardFrame(content: @Composable () -> Unit) {
    // One shape feeds both clip and border so the fill and the outline share the same corners.
    val shape = ContinuousShape(14.dp)
    Column(
        Modifier
            .padding(vertical = 4.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Adaptive.current(recordCard))
            .border(1.dp, Adaptive.current(recordBorder), shape)
    ) { content() }
}

@Composable
private fun DraftDivider() {
    // A full-width 1dp line in the border colour that separates the header, attachments, body and
    // footer sections.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Adaptive.current(recordBorder))
    )
}

/** A labelled line of the draft, such as To or Subject. */
@Composable
private fun DraftField(label: String, content: @Composable () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The fixed 52dp label width makes the values of stacked fields start in the same column.
        Text(
            text = label,
            style = Type.sans(13.sp, color = Adaptive.current(recordMuted)),
            modifier = Modifier.width(52.dp)
        )
        // weight(1f) hands the content whatever width the label leaves.
        Box(Modifier.weight(1f)) { content() }
    }
}

/**
 * Callers pass enabled as false whenever status is not Idle, so the alpha test fades the button
 * only when an idle draft is not ready. While Sending or Sent it stays fully opaque.
 */
@Composable
private fun DraftSendButton(
    label: String,
    status: DraftState,
    enabled: Boolean,
    sentLabel: String,
    onClick: () -> Unit
) {
    // Shows `label` while idle, a shimmer while sending and `sentLabel` once sent.
    val sending = status == DraftState.Sending
    // While sending, the accent fill gives way to the ground colour with a border, and the white
    // label is replaced by a shimmer.
    Row(
        Modifier
            .height(30.dp)
            .clip(capsule)
            .background(if (sending) Palette.ground else Palette.accent, capsule)
            .then(
                if (sending) Modifier.border(
                    1.dp, Adaptive.current(recordBorder), capsule
                ) else Modifier
            )
            .alpha(if (!enabled && status == DraftState.Idle) 0.4f else 1f)
            .tap(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The check icon appears only in the Sent state, in front of sentLabel.
        if (status == DraftState.Sent) {
            IconView(Icon.check, 13.dp, tint = Color.White)
        }
        // The shimmer gets no white colour because it sits on the ground background rather than on
        // the accent.
        if (sending) {
            AgentShimmerText(
                "Sending",
                style = Type.sans(13.sp, FontWeight.Medium)
            )
        } else {
            Text(
                text = if (status == DraftState.Sent) sentLabel else label,
                style = Type.sans(13.sp, color = Color.White, weight = FontWeight.Medium)
            )
        }
    }
}

// ── Email draft ─────────────────────────────────────────────────────────────

/**
 * Placeholder shown while `{subject, body}` is still arriving. Frames empty To /
 * Subject / Body rows rather than dropping in a text-only status line, so the card
 * has the shape of the finished draft.
 */
@Composable
fun AgentEmailDraftSkeleton() {
    // The skeleton mirrors the finished card: a header with To and Subject rows, a divider, then
    // three body lines.
    DraftCardFrame {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            DraftField("To") { AgentShimmerText("", null, Type.serif(15.sp)) }
            DraftField("Subject") { AgentShimmerText("", null, Type.serif(15.sp)) }
        }
        DraftDivider()
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            AgentShimmerText("", null, Type.sans(14.sp))
            AgentShimmerText("", null, Type.sans(14.sp))
            // The last line is held to 70% width so it reads as the short end of a paragraph.
            Row(Modifier.fillMaxWidth(0.7f)) { AgentShimmerText("", null, Type.sans(14.sp)) }
        }
    }
}

/**
 * The email the model drafted, editable, with whatever it attached and a Send
 * button that sends it. Nothing goes out until Send is tapped.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AgentEmailDraftCard(data: JsonObject, source: String) {
    // The fields are remembered per source, so edits survive recomposition but are replaced when
    // the block text changes.
    val subject = remember(source) { mutableStateOf(data["subject"].string.orEmpty()) }
    // The text may arrive as `body` or as `content`.
    val body = remember(source) {
        // When both keys are missing the body starts empty, which keeps Send disabled.
        mutableStateOf(data["body"].string ?: data["content"].string.orEmpty())
    }
    val attachments = remember(source) {
        // Entries without a non-blank filename are dropped. For example, {"filename":" Report.PDF
        // "} at index 0 becomes id "model-0-Report.PDF" with mimeType application/pdf, taken from
        // the extension because none was given.
        mutableStateOf(
            (data["attachments"] as? JsonArray)?.mapIndexedNotNull { i, el ->
                val name = el.field("filename").string?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return@mapIndexedNotNull null
                DraftAttachment(
                    id = "model-$i-$name",
                    filename = name,
                    mimeType = el.field("mimeType").string ?: mimeTypeOf(name),
                    storagePath = el.field("storagePath").string ?: el.field("path").string,
                    base64 = el.field("contentBase64").string ?: el.field("content").string
                )
            }.orEmpty()
        )
    }
    // A draft whose fingerprint was already recorded opens as Sent, so an earlier send is not
    // offered again when the card is drawn once more.
    val status = remember(source) {
        mutableStateOf(
            if (AgentBlocks.wasSent(AgentBlocks.fingerprint(source))) DraftState.Sent else DraftState.Idle
        )
    }
    val scope = rememberCoroutineScope()

    // Recipients and thread are read from data on every recomposition and cannot be edited in the
    // card.
    val to = recipientsOf(data["to"])
    val cc = recipientsOf(data["cc"])
    val threadId = data["threadId"].string ?: data["replyToThread"].string
    // An attachment with neither a storage path nor inline base64 keeps Send disabled until the
    // user taps its chip to remove it.
    val needsAttachmentBytes = attachments.value.any { it.storagePath == null && it.base64 == null }
    // Send needs at least one recipient, a non-blank subject and body, an Idle status and bytes
    // for every attachment.
    val canSend = to.isNotEmpty() && subject.value.isNotBlank() && body.value.isNotBlank() &&
        status.value == DraftState.Idle && !needsAttachmentBytes
    val muted = Adaptive.current(recordMuted)

    // send validates, switches to Sending, escapes the body into HTML and posts it on the
    // composition's scope. On success it marks the draft Sent; on failure it returns it to Idle.
    fun send() {
        // This repeats the button's enabled check, so a stale tap does nothing.
        if (!canSend) return
        Haptic.medium()
        // Setting Sending before launching locks the fields and the button, so a second tap cannot
        // send twice.
        status.value = DraftState.Sending
        // The ampersand is escaped first so that the entities added by later replacements are not
        // escaped again. For example, "a<b & c\nd" becomes "a&lt;b &amp; c<br>d".
        val html = body.value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\n", "<br>")
        scope.launch {
            try {
                // Without attachments the request is plain JSON. With attachments it is multipart,
                // because the files need their own parts.
                if (attachments.value.isEmpty()) {
                    val payload: MutableMap<String, Any> = mutableMapOf(
                        "to" to to,
                        "subject" to subject.value,
                        "content" to html
                    ).apply {
                        if (cc.isNotEmpty()) put("cc", cc)
                        threadId?.let { put("replyToThread", it) }
                        data["contactId"].string?.let { put("contactId", it) }
                    }
                    // A failed request is expected to throw, which the catch below turns into an
                    // error toast.
                    Api.postJson("/api/gmail/send", payload)
                } else {
                    // Multipart fields carry only strings, so the to and cc lists travel as
                    // JSON-encoded text.
                    val fields = mutableListOf<Pair<String, String>>(
                        "to" to AppJson.encodeAny(to).toString(),
                        "subject" to subject.value,
                        "content" to html
                    ).apply {
                        if (cc.isNotEmpty()) add("cc" to AppJson.encodeAny(cc).toString())
                        threadId?.let { add("replyToThread" to it) }
                        data["contactId"].string?.let { add("contactId" to it) }
                    }
                    // Every file goes under the same "attachments" part name, one part per file,
                    // in list order.
                    val files = attachments.value.map { a ->
                        val bytes = if (a.base64 != null) {
                            // Inline base64 wins over a storage path, and whitespace is stripped
                            // first so line-wrapped base64 still decodes.
                            Base64.decode(a.base64.filterNot { it.isWhitespace() }, Base64.DEFAULT)
                        } else {
                            // Without inline bytes the file is fetched from the server by its
                            // URL-encoded path. With neither source this throws, which aborts the
                            // whole send.
                            val path = a.storagePath
                                ?: throw Api.Failure(0, "Missing bytes for ${a.filename}")
                            Api.bytes("/api/claude/email-draft-attachments?path=" +
                                URLEncoder.encode(path, "UTF-8"))
                        }
                        "attachments" to ComposerFile(bytes, a.filename, a.mimeType)
                    }
                    AgentHttp.multipart("/api/gmail/send", fields, files)
                }
                // Sent is set and the fingerprint recorded only after the request returns without
                // throwing.
                status.value = DraftState.Sent
                AgentBlocks.rememberSent(AgentBlocks.fingerprint(source))
                Haptic.success()
                Toasts.show(
                    Toast("Sent to " + to.joinToString(", "))
                )
            } catch (e: Exception) {
                // On failure the draft returns to Idle so the user can edit and try again. An
                // empty or missing message falls back to "Could not send".
                status.value = DraftState.Idle
                Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Could not send")
            }
        }
    }

    DraftCardFrame {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (threadId != null) {
                // A thread id means this rides the existing thread rather than
                // starting a new one, so say so before it goes.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    IconView(Icon.reply, 12.dp, tint = muted)
                    Text(
                        "Replies inside the existing thread",
                        style = Type.sans(12.sp, color = muted)
                    )
                }
            }
            DraftField("To") { toRecipientsContent(to, muted) }
            if (cc.isNotEmpty()) DraftField("Cc") { ccContent(cc) }
            DraftField("Subject") { subjectContent(status, subject) }
        }
        DraftDivider()
        // The attachment row and its divider appear only while at least one attachment remains.
        if (attachments.value.isNotEmpty()) {
            FlowRow(
                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                attachmentChipsContent(attachments, status, muted)
            }
            DraftDivider()
        }
        // Edits are ignored unless the draft is Idle, which freezes the text while sending and
        // after it is sent.
        PlainField(
            value = body.value,
            onValueChange = { if (status.value == DraftState.Idle) body.value = it },
            placeholder = "",
            textStyle = Type.sans(14.sp, color = Palette.ink, lineHeight = 20.sp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
                // Grow in place as the body changes.
                .animateContentSize(),
            singleLine = false,
            minLines = 4,
            maxLines = 14
        )
        DraftDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Sent outranks the missing-bytes warning, which in turn outranks the default
            // reminder.
            val blurb = when {
                status.value == DraftState.Sent -> "Sent"
                needsAttachmentBytes -> "Attach the named file before sending"
                else -> "Nothing goes out until you send it"
            }
            Text(
                blurb,
                style = Type.sans(12.sp, color = muted),
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // send() is passed as a lambda so it reads the current canSend and state each time the
            // button is tapped.
            DraftSendButton("Send", status.value, canSend, "Sent") { send() }
        }
    }
}

@Composable
private fun toRecipientsContent(to: List<String>, muted: Color) {
    // An empty list renders as empty text in the muted colour.
    Text(
        to.joinToString(", "),
        style = Type.sans(14.sp, color = if (to.isEmpty()) muted else Palette.ink)
    )
}

@Composable
private fun ccContent(cc: List<String>) {
    Text(
        cc.joinToString(", "),
        style = Type.sans(14.sp, color = Palette.ink)
    )
}

@Composable
private fun subjectContent(status: MutableState<DraftState>, subject: MutableState<String>) {
    // The subject uses the same Idle gate as the body, so it locks together with it.
    PlainField(
        value = subject.value,
        onValueChange = { if (status.value == DraftState.Idle) subject.value = it },
        placeholder = "",
        textStyle = Type.sans(14.sp, color = Palette.ink)
    )
}

@Composable
private fun attachmentChipsContent(
    attachments: MutableState<List<DraftAttachment>>,
    status: MutableState<DraftState>,
    muted: Color
) {
    // Tapping a chip while Idle removes that attachment. Removing the last one hides the row and
    // switches send() to the JSON path.
    attachments.value.forEach { attachment ->
        Text(
            attachment.filename,
            style = Type.sans(12.sp, color = muted),
            modifier = Modifier
                .clip(capsule)
                .border(1.dp, Adaptive.current(recordBorder), capsule)
                .tap(enabled = status.value == DraftState.Idle) {
                    attachments.value = attachments.value - attachment
                }
                .padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}

/**
 * Recipients arrive either as a JSON array or as one string separated by commas
 * or semicolons.
 */
private fun recipientsOf(element: JsonElement?): List<String> = when (element) {
    is JsonArray -> element.mapNotNull { it.string }
    null -> emptyList()
    else -> element.string
        ?.split(',', ';')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        .orEmpty()
}

/**
 * Matching ignores case and uses only the extension. For example, "Notes.DOCX" maps to the
 * wordprocessingml type, and anything unlisted becomes application/octet-stream.
 */
private fun mimeTypeOf(name: String): String {
    val lower = name.lowercase()
    return when {
        lower.endsWith(".pdf") -> "application/pdf"
        lower.endsWith(".png") -> "image/png"
        lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
        lower.endsWith(".txt") -> "text/plain"
        lower.endsWith(".csv") -> "text/csv"
        lower.endsWith(".doc") -> "application/msword"
        lower.endsWith(".docx") ->
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        else -> "application/octet-stream"
    }
}

// ── Message draft ───────────────────────────────────────────────────────────

/**
 * A message to one person over a chat channel. It sends directly where the
 * channel can address the recipient, otherwise it copies the text.
 */
@Composable
fun AgentMessageDraftCard(channel: AgentDraftChannel, data: JsonObject, source: String) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Every lookup in this card goes through AgentBlocks.s rather than reading the element
    // directly.
    fun s(key: String) = AgentBlocks.s(data[key])

    val body = remember(source) {
        // The text may arrive as body, text or content, tried in that order, and defaults to
        // empty.
        mutableStateOf(s("body") ?: s("text") ?: s("content") ?: "")
    }
    val status = remember(source) {
        mutableStateOf(
            if (AgentBlocks.wasSent(AgentBlocks.fingerprint(source))) DraftState.Sent else DraftState.Idle
        )
    }
    // This is state because the avatar request below may fill it in after the first render.
    val imageUrl = remember(source) { mutableStateOf(s("imageUrl")) }

    val contactId = s("contactId")
    // Several keys are accepted for the same id; the first one present wins.
    val conversationId = s("conversationId") ?: s("threadId")
    val peer = s("peer") ?: s("phone")
    // The name comes from toName, then name, then the first element of a to array, then to as a
    // plain string.
    val name = s("toName") ?: s("name")
        ?: (data["to"] as? JsonArray)?.firstOrNull().string ?: s("to")

    // Direct send needs an id the channel's route can address; otherwise the
    // draft is copied.
    val canSendDirect = when (channel) {
        // LinkedIn needs a contact id, because the invite looks up the URN stored on that contact
        // row.
        AgentDraftChannel.LinkedInConnect -> contactId != null
        AgentDraftChannel.IMessage, AgentDraftChannel.Sms ->
            contactId != null || peer != null || conversationId != null
        // WhatsApp sends only into a known conversation, so a contact id alone is not enough.
        AgentDraftChannel.WhatsApp -> conversationId != null
        else -> false
    }
    // A null limit means no cap. With a limit of 300, a 301-character body is over the limit and
    // blocks both Send and Copy.
    val limit = channel.limit
    val overLimit = limit != null && body.value.length > limit
    // canRun does not depend on canSendDirect, so the same checks also govern the Copy action.
    val canRun = status.value == DraftState.Idle && body.value.isNotBlank() && !overLimit
    val actionLabel = when {
        !canSendDirect -> "Copy"
        channel == AgentDraftChannel.LinkedInConnect -> "Send request"
        else -> "Send"
    }
    val sentLabel = if (channel == AgentDraftChannel.LinkedInConnect) "Request sent" else "Sent"
    val muted = Adaptive.current(recordMuted)

    // Fetch the contact's avatar unless the model supplied an image.
    LaunchedEffect(contactId) {
        // Keyed on contactId; nothing is fetched when the model already gave an image or there is
        // no contact.
        if (imageUrl.value != null) return@LaunchedEffect
        val id = contactId ?: return@LaunchedEffect
        // Any failure is swallowed, and the card simply keeps no avatar.
        val response = runCatching {
            Api.postJson("/api/contacts/avatars", mapOf("contactIds" to listOf(id)))
        }.getOrNull()
        // The response maps each requested id to its URL under urls.
        val url = response?.obj("urls")?.str(id)
        if (url != null) imageUrl.value = url
    }

    fun send() {
        if (!canRun) return
        val text = body.value
        // Copying leaves status Idle, so the text can be edited and copied again.
        if (!canSendDirect) {
            copyText(context, text)
            Haptic.success()
            return
        }
        Haptic.medium()
        // Sending locks the body and button until the request finishes.
        status.value = DraftState.Sending
        scope.launch {
            try {
                val receipt = sendMessageDraft(
                    channel, contactId, peer, conversationId, name, text
                )
                status.value = DraftState.Sent
                AgentBlocks.rememberSent(AgentBlocks.fingerprint(source))
                Haptic.success()
                Toasts.show(Toast(receipt))
            } catch (e: Exception) {
                // The failure returns the card to Idle and shows the error text, or "Could not
                // send" when the message is empty.
                status.value = DraftState.Idle
                Haptic.warning()
                Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Could not send")
            }
        }
    }

    // Footnote precedence: Sent, then over-limit, then the direct-send reminder, then the copy
    // hint.
    val footnote = when {
        status.value == DraftState.Sent -> sentLabel
        // For example, with a limit of 300 and 312 characters this reads "312/300, LinkedIn cuts
        // it at 300", drawn in the danger colour.
        overLimit -> "${body.value.length}/$limit, LinkedIn cuts it at $limit"
        canSendDirect -> "Nothing goes out until you send it"
        else -> "Copy it, then send it from the chat"
    }

    DraftCardFrame {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            DraftField("To") { recipientContent(name, muted, imageUrl) }
            DraftField("Via") { viaContent(channel) }
        }
        DraftDivider()
        PlainField(
            value = body.value,
            onValueChange = { if (status.value == DraftState.Idle) body.value = it },
            placeholder = "",
            textStyle = Type.sans(14.sp, color = Palette.ink, lineHeight = 20.sp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            singleLine = false,
            minLines = 3,
            maxLines = 14
        )
        DraftDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                footnote,
                style = Type.sans(12.sp, color = if (overLimit) Palette.danger else muted),
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // The running counter shows only while the draft is idle and within the limit; the
            // over-limit state moves the count into the footnote.
            if (limit != null && status.value == DraftState.Idle && !overLimit) {
                Text(
                    "${body.value.length}/$limit",
                    style = Type.sans(12.sp, color = muted.copy(alpha = 0.6f))
                )
            }
            // "Open chat" is offered only on the copy path when a conversation id exists. It opens
            // the inbox with that id URL-encoded.
            if (status.value == DraftState.Idle && !canSendDirect) {
                conversationId?.let { convo ->
                    Text(
                        "Open chat",
                        style = Type.sans(13.sp, weight = FontWeight.Medium, color = muted),
                        modifier = Modifier
                            .tap { nav.open("/inbox?openConvo=" + URLEncoder.encode(convo, "UTF-8")) }
                            .padding(horizontal = 10.dp)
                    )
                }
            }
            // The button reads Copy, Send or Send request, and is enabled whenever canRun holds.
            DraftSendButton(actionLabel, status.value, canRun, sentLabel) { send() }
        }
    }
}

@Composable
private fun recipientContent(name: String?, muted: Color, imageUrl: MutableState<String?>) {
    // A missing name renders as empty text in the muted colour.
    Text(
        name.orEmpty(),
        style = Type.sans(14.sp, color = if (name == null) muted else Palette.ink),
        maxLines = 1
    )
}

@Composable
private fun viaContent(channel: AgentDraftChannel) {
    // The channel shows by its enum constant name exactly as declared.
    Text(
        channel.name,
        style = Type.sans(14.sp, color = Palette.ink)
    )
}

/**
 * Sends the draft over its channel and returns the receipt to show.
 */
private suspend fun sendMessageDraft(
    channel: AgentDraftChannel,
    contactId: String?,
    peer: String?,
    conversationId: String?,
    name: String?,
    text: String
): String {
    // Each branch either returns the receipt text for the toast or throws Api.Failure, which the
    // card turns into an error toast and a return to Idle.
    when (channel) {
        AgentDraftChannel.LinkedInConnect -> {
            if (contactId == null) throw Api.Failure(0, "Could not find that person")
            // The invite needs the person's LinkedIn URN, which the contact row carries.
            val row = runCatching {
                // The query fetches exactly one contact row; getOrThrow rethrows any error so it
                // reaches the card's catch.
                Db
                    .from("contacts")
                    .select("name, linkedin_urn")
                    .eq("id", contactId)
                    .single()
                    .execute()
                    .json
            }.getOrThrow()
            val displayName = row.str("name") ?: name.orEmpty()
            // Only the first space-separated word is used. For example, "Ada Lovelace" gives
            // "Ada", and an empty name gives "them".
            val firstName = displayName.split(" ").firstOrNull()?.takeIf { it.isNotEmpty() } ?: "them"
            val profileUrn = row.str("linkedin_urn")
                ?: throw Api.Failure(0, "No LinkedIn profile linked to $firstName")

            // A blank text becomes null, so the invite is sent without a note.
            val note = text.trim().takeIf { it.isNotEmpty() }
            val outcome = LinkedInPhone.connect(profileUrn, null, note)
            // Only Failed aborts; the AlreadyConnected and AlreadySent outcomes still count as
            // success.
            if (outcome is LinkedInVoyager.ConnectOutcome.Failed) {
                throw Api.Failure(0, outcome.message)
            }
            // Persisted status is "connected" only for AlreadyConnected; AlreadySent and a fresh
            // request are both "pending".
            val status =
                if (outcome is LinkedInVoyager.ConnectOutcome.AlreadyConnected) "connected" else "pending"
            // Record the request on the server when a workspace is known; a
            // failure here does not undo the send.
            AppSession.workspaceId?.let { workspaceId ->
                val persist = mutableMapOf<String, Any>(
                    "profileUrn" to profileUrn,
                    "contactId" to contactId,
                    "workspaceId" to workspaceId,
                    "status" to status
                )
                // The note is persisted only for a pending request that actually carried one.
                if (status == "pending" && note != null) persist["customMessage"] = note
                // runCatching discards errors here, so the receipt is returned even if recording
                // fails.
                runCatching { Api.postJson("/api/linkedin/connect/persist", persist) }
            }
            return when (outcome) {
                is LinkedInVoyager.ConnectOutcome.AlreadyConnected -> "Already connected with $firstName"
                is LinkedInVoyager.ConnectOutcome.AlreadySent -> "A request to $firstName was already pending"
                else -> "Request sent to $firstName"
            }
        }
        AgentDraftChannel.IMessage, AgentDraftChannel.Sms -> {
            // Only the ids that are present are included; the card ensures at least one exists
            // before this branch is reached.
            val payload: MutableMap<String, Any> = mutableMapOf("text" to text)
            contactId?.let { payload["contactId"] = it }
            peer?.let { payload["peer"] = it }
            conversationId?.let { payload["conversationId"] = it }
            // Only an exception from postJson counts as failure; the response body is not
            // inspected.
            Api.postJson("/api/messages/send", payload)
            return "Sent"
        }
        AgentDraftChannel.WhatsApp -> {
            // This checks again here because the function can be called without the card's
            // canSendDirect guard.
            if (conversationId == null) throw Api.Failure(0, "No WhatsApp chat for this draft")
            val payload: MutableMap<String, Any> = mutableMapOf(
                "message" to text,
                "conversationId" to conversationId
            )
            contactId?.let { payload["contactId"] = it }
            val response = Api.postJson("/api/whatsapp/send", payload)
            // Only an explicit success of false fails. A missing success field or a null response
            // passes, and the server's error text is used when present.
            if (response?.bool("success") == false) {
                throw Api.Failure(0, response.str("error") ?: "Send failed")
            }
            return "Sent"
        }
        else -> throw Api.Failure(0, "Can't send this from here")
    }
}
