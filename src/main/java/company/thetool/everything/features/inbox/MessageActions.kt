package company.thetool.everything.features.inbox

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Dates
import company.thetool.everything.data.Db
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.ui.kit.Haptic
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Per-message actions for the inbox: reacting, replying, editing, and removing.
 *
 * Every action is offered only where the conversation's channel supports it. Pure logic plus
 * backend calls; no UI of its own.
 */
class MessageActions(val convo: InboxConversation, private val scope: CoroutineScope) {

    /**
     * emoji is what the chip shows and what toggling matches on; wire is the string sent to the
     * platform.
     */
    data class Reaction(val emoji: String, val wire: String)

    var replyTo by mutableStateOf<InboxMessage?>(null)
    var editing by mutableStateOf<InboxMessage?>(null)
    var editText by mutableStateOf("")
    var notice by mutableStateOf<String?>(null)
    /** The message whose full reaction picker is open, if any. */
    var picking by mutableStateOf<InboxMessage?>(null)
    /** The message currently long-pressed, if any. */
    var pressed by mutableStateOf<InboxMessage?>(null)

    /** Extra identifiers for the open conversation, such as the LinkedIn conversation id. */
    var context: () -> Map<String, String> = { emptyMap() }

    /** Re-pulls the thread after a mutation; set by the owner. */
    var refresh: suspend () -> Unit = ::noRefresh

    /** Patch one message in place (optimistic). */
    var mutate: (String, (InboxMessage) -> InboxMessage) -> Unit = { _, _ -> }

    /** The latest optimistic reaction list per message id. */
    private val latest = mutableMapOf<String, List<InboxReaction>>()

    private val isIMessage get() = convo.channel == InboxChannel.Imessage || convo.channel == InboxChannel.Messages

    /** Seconds after sending during which an edit, or an iMessage unsend, is offered. */
    private val EDIT_WINDOW = 60L * 15
    /**
     * 60 * 15 = 900 seconds (15 minutes) for edits, and 60 * 2 = 120 seconds (2 minutes) for an
     * iMessage unsend.
     */
    private val UNSEND_WINDOW = 60L * 2

    private fun age(m: InboxMessage): Long {
        // An unparseable sentAt counts as infinitely old, so edits and unsends that depend on a
        // time window are never offered for it.
        val t = Dates.parse(m.sentAt) ?: return Long.MAX_VALUE
        return Duration.between(t, Instant.now()).seconds
    }

    /** Settled and real — not an optimistic echo still in flight, not a placeholder. */
    private fun isLive(m: InboxMessage): Boolean = !m.deleted && m.pending == null && !m.id.startsWith("local-")

    /** Whether the message went over SMS or RCS rather than iMessage. */
    private fun isSmsService(m: InboxMessage): Boolean {
        // A null service counts as iMessage, so tapbacks, edits and unsends stay available.
        val s = m.service?.lowercase() ?: ""
        return s == "sms" || s == "rcs"
    }

    /** The reactions this platform accepts, in the platform's own vocabulary. Platforms with no
     * reactions return nothing. */
    fun reactions(m: InboxMessage): List<Reaction> {
        // Deleted, pending or "local-" messages get no reactions on any channel.
        if (!isLive(m)) return emptyList()
        return when (convo.channel) {
            InboxChannel.Imessage, InboxChannel.Messages ->
                // Tapbacks exist only over iMessage, not on SMS or RCS messages.
                if (isSmsService(m)) emptyList() else tapbacks

            InboxChannel.Whatsapp -> whatsapp

            // These need the platform's own message timestamp to target a reaction.
            InboxChannel.Slack -> if (m.externalTs == null) emptyList() else slack
            InboxChannel.Linkedin, InboxChannel.X -> if (m.externalTs == null) emptyList() else quick

            else -> emptyList()
        }
    }

    /** Render a chip under whatever the platform sent, not the palette we offer. */
    fun reaction(e: String, on: InboxMessage): Reaction =
        reactions(on).firstOrNull { it.emoji == e }
            ?: when (convo.channel) {
                // Emoji outside the tapback set go over the wire with an "emoji:" prefix instead
                // of a tapback name.
                InboxChannel.Imessage, InboxChannel.Messages -> Reaction(e, "emoji:$e")
                InboxChannel.Slack -> Reaction(e, SlackText.name(e))
                else -> Reaction(e, e)
            }

    fun canReply(m: InboxMessage): Boolean {
        if (!isLive(m)) return false
        return when (convo.channel) {
            InboxChannel.Imessage, InboxChannel.Messages -> m.guid != null
            InboxChannel.Whatsapp -> m.replyRef["whatsappId"] != null
            InboxChannel.Slack -> m.externalTs != null
            InboxChannel.Linkedin -> m.externalTs != null && m.replyRef["senderUrn"] != null && LinkedInPhone.isConnected()
            else -> false
        }
    }

    fun canEdit(m: InboxMessage): Boolean {
        // Messages with empty text are never editable, whatever the channel.
        if (!m.isOutbound || !isLive(m) || m.text.isEmpty()) return false
        return when (convo.channel) {
            InboxChannel.Imessage, InboxChannel.Messages -> age(m) < EDIT_WINDOW && !isSmsService(m)
            // Only messages without media other than images, videos and GIFs.
            InboxChannel.Whatsapp -> age(m) < EDIT_WINDOW && m.media.all { it.kind in setOf("image", "video", "gif") }
            InboxChannel.Slack -> m.externalTs != null
            // Needs the phone connection to be up.
            InboxChannel.Linkedin -> m.externalTs != null && age(m) <= EDIT_WINDOW && LinkedInPhone.isConnected()
            else -> false
        }
    }

    /** Label for the removal item, or null when removal isn't offered. */
    fun removeLabel(m: InboxMessage): String? {
        if (!m.isOutbound || !isLive(m)) return null
        return when (convo.channel) {
            InboxChannel.Imessage, InboxChannel.Messages ->
                if (age(m) < UNSEND_WINDOW && !isSmsService(m)) "Undo Send" else null
            // WhatsApp deletion has no time window here.
            InboxChannel.Whatsapp -> "Delete for everyone"
            InboxChannel.Slack ->
                if (m.externalTs == null) null else "Delete"
            InboxChannel.Linkedin -> if (m.externalTs != null && LinkedInPhone.isConnected()) "Delete" else null
            else -> null
        }
    }

    // ─── Mutations — optimistic, then reconcile ───────────────────────────────────

    /** Toggle the reaction optimistically, then send it to the platform. */
    fun react(m: InboxMessage, r: Reaction) {
        // This reads the message as passed in, not as it is now. The same value decides both the
        // optimistic toggle and whether the request asks for removal.
        val already = m.reactions.any { it.mine && it.emoji == r.emoji }

        Haptic.medium()
        mutate(m.id) { msg ->
            val updated = msg.reactions.toMutableList()
            // Outside Slack any of the user's own reactions is withdrawn; on Slack only the same emoji.
            // Withdrawing takes one off the count, so others' reactions on that emoji remain.
            for (j in updated.indices) if (updated[j].mine && (convo.channel != InboxChannel.Slack || updated[j].emoji == r.emoji))
                updated[j] = updated[j].copy(count = updated[j].count - 1, mine = false)
            if (!already) {
                val i = updated.indexOfFirst { it.emoji == r.emoji }
                // An emoji others already used gains one count and becomes mine. For example, 👍
                // with count 2 becomes count 3, mine.
                if (i >= 0) updated[i] = updated[i].copy(count = updated[i].count + 1, mine = true)
                else updated.add(InboxReaction(r.emoji, 1, true))
            }
            // Entries left at zero or below are dropped before display.
            val batch = updated.filter { it.count > 0 }
            // Kept so the LinkedIn branch can write the same list it showed. If mutate never runs
            // this lambda, that write stores an empty list.
            latest[m.id] = batch
            msg.copy(reactions = batch)
        }

        scope.launch {
            try {
                when (convo.channel) {
                    InboxChannel.Imessage, InboxChannel.Messages -> {
                        val body = mutableMapOf<String, Any>(
                            "messageId" to m.id,
                            "kind" to r.wire,
                        )
                        // The remove flag is sent only when toggling off. Otherwise the key is
                        // absent.
                        if (already) body["remove"] = true
                        Api.postJson("/api/imessage/react", body)
                    }

                    InboxChannel.Whatsapp ->
                        Api.postJson("/api/whatsapp/react", mapOf(
                            "dbMessageId" to m.id,
                            "emoji" to if (already) "" else r.wire, // empty is "remove"
                            "fromMe" to m.isOutbound,
                        ))

                    InboxChannel.Slack -> {
                        val body = mutableMapOf<String, Any>(
                            "conversationId" to convo.conversationRef,
                            "messageTs" to (m.externalTs ?: ""),
                            "emoji" to r.wire,
                            "remove" to already,
                        )
                        // workspaceId is sent only when the session has one.
                        AppSession.workspaceId?.let { body["workspaceId"] = it }
                        Api.postJson("/api/slack/react", body)
                    }

                    InboxChannel.Linkedin -> {
                        val ok = InboxLinkedIn.reactToMessage(
                            m.externalTs ?: "",
                            r.emoji,
                            already,
                            context()["linkedinConversationId"],
                        )
                        // A false result is raised as a failure so its message reaches the notice
                        // through fail().
                        if (!ok) throw Api.Failure(0, "Couldn't send that reaction on LinkedIn")
                        // Store the optimistic reaction list on the local row.
                        Db.from("linkedin_messages")
                            .update(mapOf("reactions" to (latest[m.id] ?: emptyList()).map { mapOf("emoji" to it.emoji, "count" to it.count, "viewerReacted" to it.mine) }))
                            .eq("id", m.id)
                            .execute()
                    }

                    // Toggling off removes the user's entry; otherwise the emoji is appended.
                    InboxChannel.X -> if (already) unreactOnX(m, r.emoji) else reactOnX(m, r.emoji)

                    else -> return@launch
                }
            } catch (e: Exception) {
                fail(e, "Couldn't send that reaction")
            }
            // Runs after success and failure alike, replacing the optimistic state with what the
            // backend holds.
            refresh()
        }
    }

    /** The reactions stored on the message's X row; a failed read throws. */
    private suspend fun xReactions(m: InboxMessage): JsonArray? =
        (Db.from("x_messages").select("reactions").eq("id", m.id).single().execute().json as? JsonObject)
            ?.get("reactions") as? JsonArray

    /** Records an X reaction by appending it to the message row's reactions array. */
    private suspend fun reactOnX(m: InboxMessage, emoji: String) {
        // A failed read throws, so the stored reactions are never overwritten with a partial list.
        val existing: MutableList<JsonElement> = xReactions(m)?.toMutableList() ?: mutableListOf()
        existing.add(
            AppJson.encodeAny(
                mapOf<String, Any?>("senderId" to null, "emoji" to emoji, "time" to Dates.iso()),
            ),
        )
        Db.from("x_messages")
            .update(mapOf("reactions" to JsonArray(existing)))
            .eq("id", m.id)
            .execute()
    }

    /** Removes the user's X reaction with this emoji from the message row's reactions array. */
    private suspend fun unreactOnX(m: InboxMessage, emoji: String) {
        val existing: MutableList<JsonElement> = xReactions(m)?.toMutableList() ?: return
        val i = existing.indexOfLast { e ->
            val o = e as? JsonObject
            o != null && (o["emoji"] as? JsonPrimitive)?.content == emoji && (o["senderId"] ?: JsonNull) is JsonNull
        }
        if (i < 0) return
        existing.removeAt(i)
        Db.from("x_messages")
            .update(mapOf("reactions" to JsonArray(existing)))
            .eq("id", m.id)
            .execute()
    }

    fun startEdit(m: InboxMessage) {
        editText = m.text
        editing = m
    }

    fun saveEdit() {
        val m = editing ?: return
        val text = editText.trim()
        // Cleared before validation, so the editor closes even when nothing is sent.
        editing = null
        // The comparison uses the trimmed text, so an edit that only adds surrounding whitespace
        // sends nothing.
        if (text.isEmpty() || text == m.text) return

        mutate(m.id) { it.copy(text = text, edited = true) }
        scope.launch {
            try {
                when (convo.channel) {
                    InboxChannel.Imessage, InboxChannel.Messages ->
                        Api.postJson("/api/imessage/edit", mapOf("messageId" to m.id, "text" to text))

                    InboxChannel.Whatsapp ->
                        Api.postJson("/api/whatsapp/edit", mapOf("dbMessageId" to m.id, "newText" to text))

                    InboxChannel.Slack -> {
                        val body = mutableMapOf<String, Any>(
                            "conversationId" to convo.conversationRef,
                            "messageTs" to (m.externalTs ?: ""),
                            "newText" to text,
                        )
                        AppSession.workspaceId?.let { body["workspaceId"] = it }
                        Api.postJson("/api/slack/edit", body)
                    }

                    InboxChannel.Linkedin -> {
                        if (!InboxLinkedIn.editMessage(m.externalTs ?: "", text)) {
                            throw Api.Failure(0, "Couldn't edit that message on LinkedIn")
                        }
                        Db.from("linkedin_messages")
                            .update(mapOf("content" to text))
                            .eq("id", m.id)
                            .execute()
                    }

                    else -> return@launch
                }
                // Only reached after the platform accepted the edit. Unsupported channels return
                // earlier.
                Haptic.success()
            } catch (e: Exception) {
                fail(e, "Couldn't edit that message")
            }
            refresh()
        }
    }

    fun remove(m: InboxMessage) {
        Haptic.warning()
        // Setting deleted also makes isLive false, so no further actions are offered while the
        // request runs.
        mutate(m.id) { it.copy(deleted = true, text = "This message was deleted.") }
        scope.launch {
            try {
                when (convo.channel) {
                    InboxChannel.Imessage, InboxChannel.Messages ->
                        Api.postJson("/api/imessage/unsend", mapOf("messageId" to m.id))

                    InboxChannel.Whatsapp ->
                        Api.postJson("/api/whatsapp/delete-message", mapOf("dbMessageId" to m.id))

                    InboxChannel.Slack -> {
                        val body = mutableMapOf<String, Any>(
                            "conversationId" to convo.conversationRef,
                            "messageTs" to (m.externalTs ?: ""),
                        )
                        AppSession.workspaceId?.let { body["workspaceId"] = it }
                        Api.postJson("/api/slack/delete", body)
                    }

                    InboxChannel.Linkedin -> {
                        // A false result is raised as a failure, and the local row is only
                        // rewritten after a successful recall.
                        val AppliedOk = InboxLinkedIn.recallMessage(m.externalTs ?: "")
                        if (!AppliedOk) throw Api.Failure(0, "Couldn't delete that message on LinkedIn")

                        Db.from("linkedin_messages")
                            .update(mapOf("content" to "[deleted]", "message_type" to "deleted"))
                            .eq("id", m.id)
                            .execute()
                    }

                    else -> return@launch
                }
            } catch (e: Exception) {
                fail(e, "Couldn't remove that message")
            }
            refresh()
        }
    }

    fun copy(m: InboxMessage) {
        val cm = EverythingApp.context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
            as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Message", m.text))
        Haptic.success()
    }

    private fun fail(e: Exception, fallback: String) {
        Haptic.warning()
        // An Api.Failure message takes precedence, then a Db.Failure message, then the caller's
        // fallback.
        var msg = (e as? Api.Failure)?.message ?: (e as? Db.Failure)?.message ?: fallback
        // The Mac routes answer with error codes; turn the known ones into readable text.
        if (msg == "tapbacks_unsupported")
            msg = "Sending tapbacks needs Accessibility permission for Everything Helper on your Mac."
        else if (msg == "edit_unsupported")
            msg = "Editing and unsending need the Messages bridge on your Mac."
        notice = msg
    }

    companion object {
        // iMessage's fixed tapback set, sent by name.
        private val tapbacks = listOf(
            Reaction("❤️", "loved"),
            Reaction("👍", "liked"),
            Reaction("👎", "disliked"),
            Reaction("😂", "laughed"),
            Reaction("‼️", "emphasized"),
            Reaction("❓", "questioned"),
        )

        // WhatsApp's reaction strip; the emoji itself goes over the wire.
        private val whatsapp = listOf("❤️", "👍", "😂", "😮", "😢", "🙏").map { Reaction(it, it) }

        // Slack names emoji rather than carrying them, so these wire strings have to be real names.
        private val slack = listOf(
            Reaction("❤️", "heart"), Reaction("👍", "+1"), Reaction("😂", "joy"),
            Reaction("😮", "open_mouth"), Reaction("👀", "eyes"), Reaction("🙏", "pray"),
        )

        // LinkedIn and X; the emoji itself goes over the wire.
        private val quick = listOf("👍", "❤️", "😂", "😮", "😢", "😡", "👏", "🎉", "🔥", "💯", "🫡", "🙃")
            .map { Reaction(it, it) }
    }
}
