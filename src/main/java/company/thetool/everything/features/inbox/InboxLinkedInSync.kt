/*
 * Pulls conversation pages from the phone's LinkedIn session, turns each raw conversation into a
 * flat metadata record, posts those records to the backend in batches, and then fetches message
 * pages for the threads the backend flags. run drives the flow: for each page it calls
 * conversations, which uses participant, fields, pictureUrl and lastMessage to pull names,
 * pictures, read state and the latest message out of loosely shaped JSON. The only shared state is
 * the saved flow, which is signalled when a run that passed its connection, mailbox and permission
 * checks reaches its end. Requests run one at a time, with fixed pauses between pages and between
 * threads.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Refreshes the LinkedIn side of the unified inbox: the on-device Voyager conversation list is
 * posted to sync-conversations (read state + preview, with skipImages=true), and the threads the
 * server reports stale get their message pages posted to sync-messages.
 *
 * [run] is a no-op — returns false — until LinkedIn is connected and sending is allowed for the
 * mailbox (see [LinkedInPhone]).
 */
object InboxLinkedInSync {

    /**
     * One GraphQL endpoint serves both conversation and message requests; the queryId parameter
     * selects the operation.
     */
    private const val GRAPHQL = "https://www.linkedin.com/voyager/api/voyagerMessagingGraphQL/graphql"
    private const val CONVERSATIONS_QUERY = "messengerConversations.8656fb361a8ad0c178e8d3ff1a84ce26"
    /**
     * MESSAGES_QUERY is used for a thread's first page and MESSAGES_PAGE_QUERY for every later
     * page that carries a prevCursor (see messagePage).
     */
    private const val MESSAGES_QUERY = "messengerMessages.455dde239612d966346c1d1c4352f648"
    private const val MESSAGES_PAGE_QUERY = "messengerMessages.bd04c119de7c294fb05082ea1f79c904"
    /**
     * With 40 messages a page and at most 5 pages, one thread sync asks for at most 200 messages.
     */
    private const val MESSAGE_PAGE_SIZE = 40
    private const val MESSAGE_MAX_PAGES = 5

    /** Conversation pages walked for a recent refresh; a full run walks up to 200. */
    private const val RECENT_PAGES = 2

    /**
     * Captures the id after the fsd_profile prefix; it is matched against serialized JSON text, so
     * participants and senders are found wherever the urn appears, not only in known fields.
     */
    private val profileUrn = Regex("""urn:li:fsd_profile:([A-Za-z0-9_-]+)""")

    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors lag; with no
     * replay, an emission made when nobody is collecting is dropped.
     */
    private val _saved = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val saved: SharedFlow<Unit> = _saved

    // ── Orchestrator ──────────────────────────────────────────────────────────────

    suspend fun run(recent: Boolean = true): Boolean {
        if (!LinkedInPhone.isConnected()) return false
        // A full run is capped at 200 pages, which is at most 5,000 conversations at 25 per page.
        val maxPages = if (recent) RECENT_PAGES else 200
        // Without a mailbox urn the run ends before any request is made.
        val mailboxUrn = LinkedInPhone.mailboxUrn() ?: return false
        // mailboxId is the bare profile id used to drop the owner from participants and to decide
        // whether a message is outbound.
        val mailboxId = mailboxUrn.removePrefix("urn:li:fsd_profile:")
        // Re-check that sending is allowed for this mailbox before any messaging data leaves the device.
        if (!LinkedInPhone.sendAllowed(mailboxUrn)) return false

        // 1) Harvest the conversation list (paged by nextCursor).
        val conversations = mutableListOf<JSONObject>()
        var cursor: String? = null
        // Each pass fetches 25 conversations, so recent mode reads at most 50 before moving on.
        for (attempt in 0 until maxPages) {
            // The variables are hand-built tuple syntax; only the mailbox urn and the cursor are
            // percent-encoded, and the rest is sent literally.
            var vars = "(query:(predicateUnions:List((conversationCategoryPredicate:(category:PRIMARY_INBOX)))),count:25,mailboxUrn:${LinkedInVoyager.encodeURIComponent(mailboxUrn)}"
            if (cursor != null) vars += ",nextCursor:${LinkedInVoyager.encodeURIComponent(cursor)}"
            vars += ")"
            val request = LinkedInVoyager.Request("$GRAPHQL?queryId=$CONVERSATIONS_QUERY&variables=$vars")
            val response = LinkedInPhone.call(request)
            // A failed status or a body that is not an object ends paging but keeps the pages
            // already collected.
            if (!response.ok) break
            val root = response.json as? JSONObject ?: break
            // found is the raw conversation list and page holds their payloads; the stop check
            // uses found, so a page whose conversations all lack urns adds nothing but does not
            // end paging.
            val (found, page, next) = this.conversations(root, mailboxId)
            if (found.isEmpty()) break
            conversations += page
            // The payloads are added before this check, so a page without a cursor still counts
            // and then ends the walk.
            cursor = next ?: break
            delay(300)
        }

        // 2) Post the list in chunks of 200; collect the threads the server reports stale.
        val stale = mutableListOf<JSONObject>()
        // workspaceId is read once, so every chunk carries the same value.
        val workspaceId = AppSession.workspaceId
        // Example: 430 payloads give chunks [0,200), [200,400) and [400,430); a failed post or a
        // reply without stale skips only that chunk.
        for (i in conversations.indices step 200) {
            val chunk = conversations.subList(i, minOf(i + 200, conversations.size)).toList()
            val body = JSONObject().apply {
                // A missing workspace is sent as an explicit JSON null instead of leaving the key
                // out.
                put("workspaceId", workspaceId ?: JSONObject.NULL)
                put("conversations", JSONArray(chunk))
                put("skipImages", true)
            }
            // Any exception from the post becomes a skipped chunk rather than ending the run.
            val parsed = runCatching {
                Api.post("/api/linkedin/messaging/sync-conversations", body) as? JSONObject
            }.getOrNull() ?: continue
            val staleArray = parsed.optJSONArray("stale") ?: continue
            // Entries that are not objects are ignored; syncThreadMessages later reads
            // conversationUrn and an optional since from each stale entry.
            for (index in 0 until staleArray.length()) staleArray.optJSONObject(index)?.let(stale::add)
        }

        // 3) Thin-sync message history only for the stale threads, on this device.
        if (recent && stale.isNotEmpty()) syncThreadMessages(stale.take(25), mailboxUrn)
        // tryEmit never suspends; if collectors are slow and the buffer is full, this signal is
        // lost.
        _saved.tryEmit(Unit)
        return true
    }

    // ── Parse conversations → metadata payload ────────────────────────────────────

    private fun bool(v: Any?): Boolean? = v as? Boolean

    /**
     * Loose truthiness: null, JSON null, false, zero and the empty string are false, and anything
     * else is true. For example, an empty JSONArray and the string "0" are both true.
     */
    private fun truthy(v: Any?): Boolean {
        if (v == null || v == JSONObject.NULL) return false
        return when (v) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> v.isNotEmpty()
            else -> true
        }
    }

    /**
     * Elements that are not JSONObjects are skipped, so a mixed array yields only its objects.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { (opt(it) as? JSONObject) }

    /** Voyager text fields come either as `{text}` or a bare string. */
    fun convoText(v: Any?): String? {
        // Blank or whitespace-only text becomes null, so callers can chain ?: to the next
        // candidate field.
        v?.let { if (it is String) return it.trim().takeIf(String::isNotEmpty) }
        val obj = v as? JSONObject ?: return null
        return (obj.opt("text") as? String)?.trim()?.takeIf(String::isNotEmpty)
    }

    /** Picture URL from a resolved url, else rootUrl + the first artifact's path segment / identifier. */
    fun pictureUrl(picture: Any?): String? {
        val obj = picture as? JSONObject ?: return null

        fun resolved(r: Any?): String? = (r as? String)?.takeIf(String::isNotEmpty)
        // Only the first key that is present is checked. If that value is empty, no later key is
        // tried; control goes to the root-plus-segment path instead.
        resolved(
            obj.optJSONObject("displayImageReferenceResolutionResult")?.opt("url")
                ?: obj.opt("displayImageUrl") ?: obj.opt("url")
        )?.let { return it }

        // The root and segment are joined with no separator added, so the root must already end
        // where the segment begins.
        val root = obj.opt("rootUrl")?.takeIf { truthy(it) } ?: obj.opt("imageReferenceUrl")?.takeIf { truthy(it) }
        val artifacts = obj.optJSONArray("artifacts")
            ?: obj.optJSONObject("displayImage")?.optJSONArray("elements")
        val first = artifacts?.objects()?.firstOrNull()
        val segment = first?.opt("fileIdentifyingUrlPathSegment")?.takeIf { truthy(it) }
            ?: first?.optJSONArray("identifiers")?.optJSONObject(0)?.opt("identifier")?.takeIf { truthy(it) }
        if (root != null && segment != null) return "$root$segment"
        // Without a root, a segment is used on its own only when it is a string that starts with
        // http; anything else gives null.
        return when (segment) {
            is String -> segment.takeIf { it.startsWith("http") }
            else -> null
        }
    }

    /** Participant display fields, merged first-wins from several sources. */
    private data class Fields(
        var name: String = "",
        var first: String? = null,
        var last: String? = null,
        var headline: String? = null,
        var picture: String? = null,
    )

    /**
     * Returns the first truthy value among the keys, converted with toString, so a number or
     * object value comes back in its text form.
     */
    private fun JSONObject.firstTruthyString(keys: List<String>): String? =
        keys.firstNotNullOfOrNull { key -> opt(key)?.takeIf { truthy(it) }?.toString() }

    /**
     * Collects candidate objects in priority order: the matching participant's member object, then
     * the participant itself, then matching included entries. The loop below fills each field from
     * the earliest source that has it.
     */
    private fun fields(profileId: String, conversation: JSONObject, included: List<JSONObject>): Fields {
        val out = Fields()
        val sources = mutableListOf<JSONObject>()
        (conversation.optJSONArray("participants") ?: conversation.optJSONArray("conversationParticipants"))
            ?.objects()?.firstOrNull {
                val urn = it.firstTruthyString(listOf("entityUrn", "hostIdentityUrn", "*messengerMember")).orEmpty()
                // This falls back to searching the participant's whole serialized JSON, so a
                // participant that mentions the id anywhere can match; only the first match is
                // used.
                urn.contains(profileId) || it.toString().contains(profileId)
            }?.let { participant ->
                participant.optJSONObject("participantType")?.optJSONObject("member")?.let(sources::add)
                sources += participant
            }
        included.forEach { inc ->
            if ((inc.firstTruthyString(listOf("entityUrn", "hostIdentityUrn")).orEmpty()).contains(profileId)) {
                inc.optJSONObject("participantType")?.optJSONObject("member")?.let(sources::add)
                val type = inc.optString("\$type")
                // An included entry whose urn contains the id is kept only if it has a truthy
                // firstName or a $type that names a profile, member or participant.
                if (truthy(inc.opt("firstName")) || type.contains("Profile") || type.contains("Member") || type.contains("Participant")) {
                    sources += inc
                }
            }
        }
        for (s in sources) {
            val first = convoText(s.opt("firstName")); val last = convoText(s.opt("lastName"))
            if (out.first == null && first != null) out.first = first
            if (out.last == null && last != null) out.last = last
            // The name comes from the first source that has either part and is not merged later.
            // Example: if the first source has only a first name, the name stays that one word
            // even when a later source has both parts.
            if (out.name.isEmpty()) {
                val joined = listOfNotNull(first, last).joinToString(" ").trim()
                if (joined.isNotEmpty()) out.name = joined
            }
            out.headline = out.headline ?: convoText(s.opt("headline"))
            val pic = s.optJSONObject("profilePicture") ?: s.optJSONObject("picture")
                ?: s.optJSONObject("profilePictureV2")
                ?: s.optJSONObject("miniProfile")?.optJSONObject("picture")
            out.picture = out.picture ?: pictureUrl(pic)
            // Stops early once name, picture and headline are all set; first and last may then
            // still be null.
            if (out.name.isNotEmpty() && out.picture != null && out.headline != null) break
        }
        return out
    }

    /**
     * Returns (conversations, payloads, nextCursor). Arrays may be embedded or resolved from
     * `included` via `*elements` refs; conversations are keyed by entityUrn (or backendUrn);
     * participant fields come from participants/conversationParticipants + included; nextCursor
     * from metadata.nextCursor / nextStart / any non-empty string under a key containing "next".
     */
    fun conversations(root: JSONObject, mailboxId: String): Triple<List<JSONObject>, List<JSONObject>, String?> {
        val outer = root.optJSONObject("data")
        // Accepts the payload either at data.data or at data, and included either at the top level
        // or under data.
        val data = outer?.optJSONObject("data") ?: outer
        val included = (root.optJSONArray("included") ?: outer?.optJSONArray("included"))?.objects().orEmpty()

        val root2 = data?.optJSONObject("messengerConversationsByCategoryQuery")
            ?: data?.optJSONObject("messengerConversations")
        // Conversations are found by three strategies in turn: embedded elements, then *elements
        // refs resolved in included, then any included entry whose type or urn looks like a
        // conversation.
        var conversations = (root2?.optJSONArray("elements"))?.objects().orEmpty()

        if (conversations.isEmpty()) {
            root2?.optJSONArray("*elements")?.let { refs ->
                val resolved = mutableListOf<JSONObject>()
                for (i in 0 until refs.length()) {
                    val ref = refs.optString(i)
                    if (ref.isEmpty()) continue
                    included.firstOrNull { inc -> inc.optString("entityUrn") == ref || inc.optString("dashEntityUrn") == ref }
                        ?.let(resolved::add)
                }
                // Refs that match no included entry are dropped, so this list can be shorter than
                // refs.
                conversations = resolved
            }
        }
        // This broad fallback runs only when a known query object exists; a response without one
        // yields no conversations, which ends paging in run.
        if (conversations.isEmpty() && root2 != null && included.isNotEmpty()) {
            conversations = included.filter { inc ->
                val type = inc.optString("\$type"); val urn = inc.optString("entityUrn")
                type.contains("Conversation") || type.contains("messengerConversation") ||
                    urn.contains("messengerConversation") || urn.contains("msg_conversation")
            }
        }

        val payloads = mutableListOf<JSONObject>()
        for (conversation in conversations) {
            // A conversation with neither urn stays in the returned list but produces no payload.
            val conversationUrn = conversation.optString("entityUrn").ifEmpty { conversation.optString("backendUrn") }
            if (conversationUrn.isEmpty()) continue
            val participant = participant(conversation, included, mailboxId)
            val last = lastMessage(conversation, included, mailboxId)
            val readStatus = conversation.optJSONObject("conversationReadStatus")
            // The explicit booleans read, isRead and readStatus.read are tried in that order;
            // values that are not booleans are ignored.
            val read = bool(conversation.opt("read")) ?: bool(conversation.opt("isRead")) ?: bool(readStatus?.opt("read"))
            val unreadCount = listOf(conversation.opt("unreadCount"), conversation.opt("unreadMessageCount"), readStatus?.opt("unreadCount"))
                .firstOrNull { it is Number } as? Number
            // The participant object is reused as the payload and extended with the conversation
            // fields.
            payloads += participant.apply {
                put("conversationUrn", conversationUrn)
                put("lastActivityAt", conversation.opt("lastActivityAt") as? Number ?: JSONObject.NULL)
                put("lastMessageText", last.second ?: JSONObject.NULL)
                put("lastMessageIsOutbound", last.first ?: JSONObject.NULL)
                // Without an explicit flag, read is derived from the count: 0 unread means read
                // and any other number means unread. Example: no flag and unreadCount 3 give
                // read=false; read=true with no count gives unreadCount 0.
                put("read", read ?: unreadCount?.let { it.toDouble() == 0.0 } ?: JSONObject.NULL)
                put("unreadCount", unreadCount ?: if (read == true) 0 else JSONObject.NULL)
            }
        }

        val metadata = root2?.optJSONObject("metadata")
        var nextCursor: String? = null
        if (metadata != null) {
            nextCursor = (metadata.opt("nextCursor")?.takeIf { truthy(it) }
                ?: metadata.opt("nextStart")?.takeIf { truthy(it) })?.toString()
            if (nextCursor == null) {
                for (key in metadata.keys()) {
                    val value = metadata.opt(key)
                    // As a last resort, the first string under any key containing "next" is used,
                    // in the object's key order; an empty value gives null and still ends the
                    // scan.
                    if (value is String && key.lowercase().contains("next")) { nextCursor = value.ifEmpty { null }; break }
                }
            }
        }
        // All resolved conversations are returned, including those that produced no payload.
        return Triple(conversations, payloads, nextCursor)
    }

    /** Every distinct fsd_profile in the conversation except the mailbox, with the first one's display fields. */
    fun participant(conv: JSONObject, included: List<JSONObject>, mailboxId: String): JSONObject {
        val seen = mutableSetOf<String>()
        val urns = mutableListOf<String>()
        // The whole serialized conversation is scanned, so ids found anywhere, including inside
        // nested messages, count as participants, in first-seen order.
        for (m in profileUrn.findAll(conv.toString())) {
            val id = m.groupValues[1]
            // The mailbox owner and repeated ids are skipped.
            if (id == mailboxId || seen.contains(id)) continue
            seen += id
            urns += "urn:li:fsd_profile:$id"
        }
        // Fields are resolved for every participant, but only the first one's fill the
        // single-valued keys; participantNames keeps every name, including empty ones.
        val every = urns.map { fields(it.removePrefix("urn:li:fsd_profile:"), conv, included) }
        val primary = every.firstOrNull()
        return JSONObject().apply {
            put("participantUrns", JSONArray(urns))
            put("participantNames", JSONArray(every.map { it.name }))
            put("participantName", primary?.name ?: "")
            put("participantFirstName", primary?.first ?: JSONObject.NULL)
            put("participantLastName", primary?.last ?: JSONObject.NULL)
            put("participantHeadline", primary?.headline ?: JSONObject.NULL)
            put("participantPictureUrl", primary?.picture ?: JSONObject.NULL)
        }
    }

    /** Resolves a urn ref to the matching object in `included` (by entityUrn or dashEntityUrn). */
    private fun resolveMessageRef(included: List<JSONObject>, ref: Any?): JSONObject? {
        val urn = ref as? String ?: return null
        return urn.takeIf(String::isNotEmpty)?.let { u ->
            included.firstOrNull { it.optString("entityUrn") == u || it.optString("dashEntityUrn") == u }
        }
    }

    /**
     * Accepts either a bare array or an object that wraps one under elements.
     */
    private fun messageArray(v: Any?): JSONArray? = (v as? JSONArray) ?: (v as? JSONObject)?.optJSONArray("elements")

    /**
     * Returns (lastIsOutbound, lastMessageText). Messages are embedded or resolved via `*elements`
     * refs; the latest one (deliveredAt / createdAt) wins; content comes from body / bodyText /
     * subject, or a rendered union's text/bodyText/emoji/emojiMessage.emoji.
     * lastIsOutbound is derived by comparing sender profile urns to the mailbox.
     */
    fun lastMessage(conv: JSONObject, included: List<JSONObject>, mailboxId: String): Pair<Boolean?, String?> {
        // Takes the first of messages, events or conversation.events that yields an array; if that
        // array is empty, the ref lookup below is still tried.
        val embedded = conv.opt("messages").let(::messageArray)
            ?: conv.opt("events").let(::messageArray)
            ?: conv.optJSONObject("conversation")?.opt("events")?.let(::messageArray)
        var messages = embedded?.objects().orEmpty()
        if (messages.isEmpty()) {
            val refs = conv.optJSONObject("messages")?.optJSONArray("*elements")
                ?: conv.optJSONArray("*messages") ?: conv.optJSONArray("*events")
            messages = refs?.let { (0 until it.length()).mapNotNull { i -> resolveMessageRef(included, it.opt(i)) } }.orEmpty()
        }

        if (messages.isEmpty()) return null to null

        // Picks the message with the largest deliveredAt, falling back to createdAt; undated
        // messages rank lowest, and ties keep the earlier message. The !! holds because the empty
        // case returned above.
        val last = messages.maxByOrNull { message ->
            ((message.opt("deliveredAt") as? Number)?.toDouble()) ?: ((message.opt("createdAt") as? Number)?.toDouble())
                ?: Double.NEGATIVE_INFINITY
        }!!

        // Text is taken from body, then bodyText, then subject.
        var text = convoText(last.opt("body")) ?: convoText(last.opt("bodyText")) ?: convoText(last.opt("subject"))
        if (text == null) {
            // Otherwise the render content is read as an embedded array, a single object, or refs
            // resolved in included; the first union that gives any text form wins.
            val unions = last.opt("renderContent") ?: last.opt("renderContentUnions")
                ?: last.optJSONArray("*renderContentUnions")?.let { refs ->
                    (0 until refs.length()).mapNotNull { resolveMessageRef(included, refs.opt(it)) }.let { JSONArray(it) }
                }
            val list = when (unions) {
                is JSONArray -> unions.objects()
                is JSONObject -> listOf(unions)
                else -> emptyList()
            }
            for (union in list) {
                text = convoText(union.opt("text")) ?: convoText(union.opt("bodyText"))
                    ?: convoText(union.opt("emoji"))
                    ?: convoText(union.optJSONObject("emojiMessage")?.opt("emoji"))
                if (text != null) break
            }
        }

        // Without a mailbox id, the direction is left unknown.
        if (mailboxId.isEmpty()) return null to text
        // The sender may be embedded or a ref under sender or from; falsy entries, including refs
        // that did not resolve, are dropped.
        val senderSources = listOf(last.opt("sender"), resolveMessageRef(included, last.opt("*sender")),
            last.opt("from"), resolveMessageRef(included, last.opt("*from"))).filter { truthy(it) }
        if (senderSources.isEmpty()) return null to text
        val ids = mutableListOf<String>()
        for (source in senderSources) {
            for (match in profileUrn.findAll(source.toString())) {
                val id = match.groupValues[1]
                if (!ids.contains(id)) ids += id
            }
        }
        // The direction is decided only when exactly one distinct profile id is found; zero or
        // several ids give null. Example: a single id equal to the mailbox gives true, and a
        // single other id gives false.
        val isOutbound = if (ids.size == 1) ids[0] == mailboxId else null
        return isOutbound to text
    }

    // ── Message thin-sync (stale threads only) ────────────────────────────────────

    private fun messagePage(conversationUrn: String, mailboxUrn: String, prevCursor: String?): LinkedInVoyager.Request {
        val encoded = LinkedInVoyager.conversationUrn(conversationUrn, mailboxUrn)
        val vars = LinkedInVoyager.restli(encoded)
        val variables = buildString {
            // Each request asks for MESSAGE_PAGE_SIZE messages. Unlike the conversation cursor in
            // run, this cursor is percent-encoded and also wrapped in quotes.
            append("(conversationUrn:$vars,count:$MESSAGE_PAGE_SIZE")
            if (prevCursor != null) {
                val safe = LinkedInVoyager.encodeURIComponent(prevCursor)
                append(",prevCursor:\"${safe}\"")
            }
            append(")")
        }
        // The first page of a thread uses MESSAGES_QUERY; every request that carries a cursor uses
        // MESSAGES_PAGE_QUERY.
        val queryId = if (prevCursor == null) MESSAGES_QUERY else MESSAGES_PAGE_QUERY
        return LinkedInVoyager.Request("$GRAPHQL?queryId=$queryId&variables=$variables")
    }

    /** Walk each thread's history backward (older pages), POST each page to sync-messages; returns the persisted count. */
    suspend fun syncThreadMessages(threads: List<JSONObject>, mailboxUrn: String): Int {
        var persisted = 0
        for (thread in threads) {
            // Threads without a conversationUrn are skipped silently.
            val conversationUrn = thread.optString("conversationUrn").takeIf(String::isNotEmpty) ?: continue
            var prevCursor: String? = null
            // Each thread costs at most 5 requests and goes on only while the server asks for
            // more.
            for (page in 0 until MESSAGE_MAX_PAGES) {
                val response = LinkedInPhone.call(messagePage(conversationUrn, mailboxUrn, prevCursor))
                // The page is sent as parsed JSON when available, otherwise as its non-empty text;
                // the backend parses the messages.
                val body = (response.json ?: response.text.takeIf(String::isNotEmpty))
                if (!response.ok || body == null) break
                val payload = JSONObject().apply {
                    put("conversationUrn", conversationUrn)
                    put("mailboxUrn", mailboxUrn)
                    put("pages", JSONArray().apply { put(body) })
                    // Forward the thread's watermark, 0 when it has none.
                    put("since", thread.opt("since")?.takeIf { truthy(it) } ?: 0)
                }
                val synced = runCatching {
                    Api.post("/api/linkedin/messaging/sync-messages", payload) as? JSONObject
                }.getOrNull() ?: break
                // Only counts the server reports as persisted are added; a missing field adds 0.
                persisted += synced.optInt("persisted", 0)
                val cursor = synced.opt("prevCursor")
                // Stops when needMore is falsy or the cursor is missing or empty, so the server
                // decides how far back each thread goes.
                if (!truthy(synced.opt("needMore")) || !truthy(cursor)) break
                prevCursor = cursor.toString()
                // Fixed 200 ms pause between pages of the same thread.
                delay(200)
            }
            // A further 350 ms pause after each thread, including the last.
            delay(350)
        }
        // The total is returned to the caller; run does not use it.
        return persisted
    }
}
