package company.thetool.everything.features.inbox

import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.htmlEntityDecoded
import company.thetool.everything.data.int_
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Decodes provider-shaped message rows into [InboxMessage]s. Tolerant: every field is optional. */
object ChannelMessage {
    // File extensions that classify an attachment row arriving without a MIME type.
    private val imageExt = setOf("png", "jpg", "jpeg", "gif", "webp", "heic", "heif", "bmp")
    private val videoExt = setOf("mp4", "mov", "m4v", "webm", "avi")
    private val audioExt = setOf("mp3", "m4a", "aac", "wav", "caf", "amr", "ogg")
    private fun ext(s: String): String = s.substringBefore('?').substringAfterLast('/', s).substringAfterLast('.', "").lowercase()

    /** The render-ready emoji for a LinkedIn reaction name. */
    private val linkedInNames = mapOf(
        "heart" to "❤️", "like" to "👍", "agree" to "👍", "disagree" to "👎",
        "funny" to "😂", "excited" to "🔥", "surprise" to "😲", "sad" to "😢",
    )

    /** A scalar's text, skipping JSON null. */
    private fun text(json: JsonObject, key: String): String? =
        ((json[key] as? JsonPrimitive)?.takeIf { it !is JsonNull })?.contentOrNull

    /** A scalar's boolean, skipping JSON null. */
    private fun flag(json: JsonObject, key: String): Boolean? =
        ((json[key] as? JsonPrimitive)?.takeIf { it !is JsonNull })?.booleanOrNull

    /** A message's collected reactions, grouped by emoji, in first-seen order. Tolerates mixed
     *  shapes: a row carrying only a `name` is mapped through [SlackText]; an `emoji` wins when
     *  present. LinkedIn reaction names ("like", "heart", …) are mapped to their glyphs. */
    fun reactions(raw: JsonElement?): List<InboxReaction> {
        val arr = raw as? JsonArray ?: return emptyList()
        val out = mutableListOf<InboxReaction>()
        for (r in arr) {
            val o = r as? JsonObject ?: continue
            var emoji = str(o, "emoji").orEmpty()
            // `name` is consulted only when `emoji` is missing or empty.
            if (emoji.isEmpty()) str(o, "name")?.let { emoji = SlackText.emoji(it) }
            // The glyph map runs after both sources, so an `emoji` of "like" also becomes 👍.
            linkedInNames[emoji]?.let { emoji = it }
            // Rows that yield no emoji at all are dropped rather than shown blank.
            if (emoji.isEmpty()) continue
            // A missing count counts as one reaction.
            val count = int_(o, "count") ?: 1
            val mine = bool(o, "viewerReacted") == true || str(o, "from") == "me"
            // Repeats of one emoji merge: their counts add, and mine stays true if any row was the
            // viewer's. Two "👍" rows with counts 2 and 3 give one entry with count 5.
            val i = out.indexOfFirst { it.emoji == emoji }
            if (i >= 0) out[i] = out[i].copy(count = out[i].count + count, mine = out[i].mine || mine)
            else out += InboxReaction(emoji, count, mine)
        }
        return out
    }

    /** The quoted message a reply points to, for the small header card above a threaded bubble.
     *  Reads the body `text` or `content`, with photo fallbacks. */
    fun replyQuote(raw: JsonElement?): InboxReplyQuote? {
        val o = raw as? JsonObject ?: return null
        var body = (str(o, "text") ?: str(o, "content") ?: "").htmlEntityDecoded()
        var photo: String? = null
        for (a in objects(arr(o, "attachments"))) {
            val url = str(a, "url").orEmpty()
            val mime = (str(a, "mime_type") ?: "").lowercase()
            val fn = str(a, "filename") ?: url
            val fe = ext(fn)
            if (url.isEmpty()) continue
            // The first image attachment wins. This list omits "bmp", unlike imageExt.
            if (mime.startsWith("image/") || fe in setOf("png", "jpg", "jpeg", "gif", "webp", "heic", "heif")) { photo = url; break }
        }
        // The attachment fallback must run before the empty check. A quote with an empty body
        // yields null unless has_attachments is true.
        if (body.isEmpty() && bool(o, "has_attachments") == true) body = "Photo"
        if (body.isEmpty()) return null
        // When a photo was found and `content` is empty, "Photo" replaces even a body taken from
        // `text`.
        if (photo != null && (str(o, "content").isNullOrEmpty())) body = "Photo"
        val isOut = bool(o, "is_outbound") ?: bool(o, "fromMe") ?: false
        var name = str(o, "name") ?: str(o, "senderName") ?: ""
        // An empty name becomes "You" only for outbound quotes.
        if (name.isEmpty()) if (isOut) name = "You"
        val mid = text(o, "id") ?: text(o, "messageId") ?: text(o, "messageTs") ?: text(o, "messageUrn")
        // A sender literally named "You" is also treated as outbound.
        return InboxReplyQuote(name, body, mid, isOut || name == "You", photo)
    }

    /** Extra attachments from the `media_urls` / `media` extension fields. Skips LinkedIn link
     *  chips (`linkedin/post`). */
    private fun extraMedia(sources: List<JsonElement?>): List<InboxMessageMedia> {
        val out = mutableListOf<InboxMessageMedia>()
        for (raw in sources) {
            val arr = raw as? JsonArray ?: continue
            for (e in objects(arr)) {
                // The stored copy is preferred over the original url. Rows with no url at all are
                // skipped.
                val url = str(e, "storedUrl") ?: str(e, "stored_url") ?: str(e, "url") ?: continue
                val typ = (str(e, "mediaType") ?: str(e, "type") ?: "").lowercase()
                if (typ == "linkedin/post") continue
                val kind = when {
                    typ.startsWith("image") || typ == "photo" -> "image"
                    // Animated GIFs are treated as video.
                    typ.startsWith("video") || typ == "animated_gif" -> "video"
                    typ.startsWith("audio") || typ == "voice" -> "audio"
                    else -> "file"
                }
                out += InboxMessageMedia(url, kind, str(e, "filename"))
            }
        }
        return out
    }

    /**
     * Matches a single token ending in a 2–4 character extension. "IMG_0042.jpeg" matches; "see
     * file.pdf" does not.
     */
    private val filenameOnly = Regex("^\\S+\\.\\w{2,4}$")

    fun message(o: JsonObject): InboxMessage {
        // Without an id a random one is generated, so decoding the same row twice gives different
        // ids.
        val id = text(o, "id") ?: UUID.randomUUID().toString()
        // The body comes from `content`, falling back to `text` when `content` is absent.
        val content = text(o, "content")
        val textField = text(o, "text")
        val deleted = flag(o, "is_deleted") == true || text(o, "message_type") == "deleted"
        // A deleted message shows a placeholder instead of its content.
        var body = (content ?: textField ?: "").htmlEntityDecoded()
        if (deleted) body = "This message was deleted."
        val mediaUrl = str(o, "media_url")
        val mediaType = str(o, "media_type")
        val hasAtt = flag(o, "has_attachments") == true
        // attCount is at most 1 here. The chips built below raise it through maxOf.
        val attCount = if (mediaUrl == null && !hasAtt) 0 else 1
        // With mediaType "image" the placeholder body is "[image]".
        if (body.isEmpty() && attCount > 0) body = if (mediaType != null) "[$mediaType]" else "[Attachment]"

        // Build the media chips: the primary `media_url` (unless the message is deleted), then the
        // `attachments` array, then the `media_urls`/`media` extension fields.
        val media = mutableListOf<InboxMessageMedia>()
        if (mediaUrl != null && !deleted) media += InboxMessageMedia(mediaUrl, mediaType ?: "file")
        for (a in objects(arr(o, "attachments"))) {
            val url = str(a, "url") ?: continue
            val mime = (str(a, "mime_type") ?: "").lowercase()
            val fn = str(a, "filename") ?: url
            val fe = ext(fn)
            val kind = when {
                mime.startsWith("image/") || fe in imageExt -> "image"
                mime.startsWith("video/") || fe in videoExt -> "video"
                mime.startsWith("audio/") || fe in audioExt -> "audio"
                else -> "file"
            }
            media += InboxMessageMedia(url, kind, str(a, "filename"))
        }
        // Extension-field media are omitted for deleted messages, like the primary media_url.
        if (!deleted) media += extraMedia(listOf(o["media_urls"], o["media"]))
        // A "[…]" body on a media-bearing row with neither `content` nor `text` is a placeholder,
        // not a caption — drop it so the bubble renders the media chip alone.
        if (media.isNotEmpty() && body.startsWith("[") && body.endsWith("]") &&
            content.isNullOrEmpty() && textField.isNullOrEmpty()) body = ""
        // A body that merely repeats the attachment's filename duplicates the chip under the bubble.
        val mediaFilename = str(o, "media_filename")

        // On media-bearing rows only, drop short generic attachment labels and bare filenames; a
        // real text message keeps its body.
        val genericAttachLabels = setOf("Voice note", "Image", "Video", "Video message", "Sticker", "Photo")
        if (media.isNotEmpty()) {
            // This runs only after every chip is collected, so media from any source count.
            if (body in genericAttachLabels || filenameOnly.matches(body)) body = ""
        }
        if (mediaFilename != null && body == mediaFilename) body = ""

        // Send-state hint shown under the bubble: still sending, or failed.
        val outbound = flag(o, "is_outbound") == true
        // `delivery` takes precedence. `delivery_status` is consulted only when `delivery` is
        // neither "sending" nor "failed".
        val sendStatus = when (str(o, "delivery")) {
            "sending" -> "Sending from your Mac"
            "failed" -> "Didn't send"
            else -> if (str(o, "delivery_status") == "failed") "Didn't send" else null
        }

        // Receipt for outbound rows only: read_at, then delivered_at, then a bare delivery_status.
        val receipt: MessageReceipt? = if (outbound) when {
            // A read timestamp outranks a delivered one. The bare status strings apply only when
            // both timestamps are absent.
            str(o, "read_at") != null -> MessageReceipt.Read(str(o, "read_at"))
            str(o, "delivered_at") != null -> MessageReceipt.Delivered(str(o, "delivered_at"))
            str(o, "delivery_status") == "read" -> MessageReceipt.Read(null)
            str(o, "delivery_status") == "delivered" -> MessageReceipt.Delivered(null)
            else -> null
        } else null

        // Provider-specific ids carried along with the message.
        val ids = buildMap {
            str(o, "whatsapp_message_id")?.let { put("whatsappId", it) }
            str(o, "sender_jid")?.let { put("senderJid", it) }
            str(o, "slack_thread_ts")?.let { put("slackThreadTs", it) }
            str(o, "sender_linkedin_urn")?.let { put("senderUrn", it) }
        }
        return InboxMessage(
            id = id, text = body, isOutbound = outbound,
            sentAt = str(o, "sent_at"),
            // Outbound rows are always attributed to "You".
            senderName = if (outbound) "You" else str(o, "sender_name") ?: str(o, "sender_screen_name") ?: str(o, "author"),
            attachments = maxOf(attCount, media.size),
            pending = sendStatus,
            media = media,
            senderImage = str(o, "sender_avatar_url") ?: str(o, "sender_picture_url"),
            service = str(o, "service"),
            reactions = reactions(o["reactions"]),
            receipt = receipt,
            replyTo = replyQuote(o["reply_to"]),
            edited = flag(o, "is_edited") == true,
            forwarded = flag(o, "is_forwarded") == true,
            deleted = deleted,
            guid = str(o, "message_guid"),
            externalTs = str(o, "slack_message_ts") ?: str(o, "linkedin_message_id") ?: str(o, "x_message_id"),
            replyRef = ids,
        )
    }

    /**
     * Non-array input yields an empty list, and non-object elements are dropped.
     */
    fun messages(array: JsonElement?): List<InboxMessage> =
        (array as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(::message) } ?: emptyList()
}
