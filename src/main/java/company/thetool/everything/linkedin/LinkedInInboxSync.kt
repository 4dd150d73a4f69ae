/*
 * Syncs the primary inbox of the LinkedIn account signed in on the device into the app backend.
 * run resolves the mailbox URN from the phone's "me" call and asks the backend whether that
 * mailbox may sync. It then pages the conversation list through the messaging GraphQL endpoint,
 * posts normalized rows in batches, and, on recent runs, pulls pages for the stale threads the
 * backend names through syncThreadMessages. conversations, participant, fields, lastMessage and
 * pictureUrl flatten loosely shaped Voyager JSON, trying several key names and resolving
 * `*`-prefixed references against the `included` list. The object holds no mutable state between
 * calls.
 */
package company.thetool.everything.linkedin

import company.thetool.everything.jsonOf
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inbox + message sync through the phone's own session via LinkedInVoyager/LinkedInPhone.
 */
object LinkedInInboxSync {

    /**
     * The three query ids are sent verbatim as `queryId`; MESSAGES_PAGE_QUERY is chosen only when
     * a prevCursor is present (see messagePage).
     */
    const val CONVERSATIONS_QUERY = "messengerConversations.8656fb361a8ad0c178e8d3ff1a84ce26"
    const val MESSAGES_QUERY = "messengerMessages.455dde239612d966346c1d1c4352f648"
    const val MESSAGES_PAGE_QUERY = "messengerMessages.bd04c119de7c294fb05082ea1f79c904"
    /**
     * One endpoint serves both the conversation list and the message pages; only queryId and
     * variables differ.
     */
    const val GRAPHQL = "https://www.linkedin.com/voyager/api/voyagerMessagingGraphQL/graphql"

    /**
     * Recent runs read at most 2 conversation pages of 25, so at most 50 conversations; full runs
     * allow 200 pages.
     */
    const val RECENT_PAGES = 2
    /**
     * Per thread at most 5 pages of 40, so at most 200 messages are fetched in one run even if the
     * backend keeps asking for more.
     */
    const val MESSAGE_MAX_PAGES = 5
    const val MESSAGE_PAGE_SIZE = 40

    const val NO_MAILBOX_ERROR =
        "Failed to get LinkedIn profile, make sure this device is signed in to LinkedIn"
    /**
     * Only full runs surface this text; recent runs on a blocked account return a quiet skip
     * instead.
     */
    const val ACCOUNT_LOCKED_ERROR =
        "You're logged into a LinkedIn account that isn't enabled for message syncing. " +
            "Log back into your synced account, or allow this one under Settings > LinkedIn."

    /**
     * Result shapes: {error}, {skipped, reason}, or {success, conversations, messagesPersisted},
     * where messagesPersisted stays 0 unless the run is recent and the backend reported stale
     * threads.
     */
    suspend fun run(workspaceId: String, recent: Boolean): JSONObject {
        val pages = if (recent) RECENT_PAGES else 200

        val me = LinkedInPhone.call(LinkedInVoyager.me())
        val mailboxUrn = if (me.ok) mailboxUrn(me.json) else null
        if (mailboxUrn == null) return jsonOf("error" to NO_MAILBOX_ERROR)
        // The bare profile id is what participant excludes as "self" and what lastMessage compares
        // senders against.
        val pid = mailboxUrn.removePrefix("urn:li:fsd_profile:")

        val identity = LinkedInAppApi.call(
            "POST", "/api/linkedin/messaging/sync-account", mapOf("mailboxUrn" to mailboxUrn)
        )
        // A failed sync-account call does not stop the sync; only an explicit boolean `allowed:
        // false` in a successful reply blocks it.
        if (identity.ok) {
            val blocked = (identity.obj?.opt("allowed") == false)
            if (blocked) {
                return if (recent) jsonOf("skipped" to true, "reason" to "account_locked")
                else jsonOf("error" to ACCOUNT_LOCKED_ERROR)
            }
        }

        val allRows = mutableListOf<JSONObject>()
        var cursor: String? = null
        // The loop ends on a failed response, a page with no conversation elements, or a missing
        // next cursor, whichever comes first.
        for (p in 0 until pages) {
            var url = "$GRAPHQL?queryId=$CONVERSATIONS_QUERY&variables=" +
                "(query:(predicateUnions:List((conversationCategoryPredicate:(category:PRIMARY_INBOX)))),count:25,mailboxUrn:${LinkedInVoyager.encodeURIComponent(mailboxUrn)}"
            // The cursor is URL-encoded and placed inside the variables tuple, so it must be
            // appended before the closing parenthesis added next.
            if (cursor != null) url += ",nextCursor:${LinkedInVoyager.encodeURIComponent(cursor)}"
            url += ")"

            val response = LinkedInPhone.call(LinkedInVoyager.Request(url))
            if (!response.ok) break
            val c = conversations(response.json, pid)
            // This tests raw elements, not rows, so a page whose conversations all lack a urn
            // still counts as non-empty and paging goes on.
            if (c.elements.isEmpty()) break
            allRows.addAll(c.rows)
            cursor = c.nextCursor
            if (cursor == null) break
            // The pause of 300 ms falls only between pages, never after the last one.
            LinkedInAppApi.sleep(300)
        }

        val stale = mutableListOf<JSONObject>()
        // Rows go out in batches of 200, e.g. 450 rows become 200, 200 and 50. A failed batch is
        // skipped and its stale list is lost, while later batches still run.
        for (batch in allRows.chunked(200)) {
            val body = jsonOf("workspaceId" to workspaceId, "conversations" to JSONArray(batch), "skipImages" to true)
            val r = LinkedInAppApi.call("POST", "/api/linkedin/messaging/sync-conversations", body)
            if (r.ok) {
                for (o in LinkedInJs.objects(r.obj?.opt("stale"))) stale.add(o)
            }
        }

        // Full runs never fetch messages, even when stale threads come back.
        if (!recent || stale.isEmpty()) {
            return jsonOf("success" to true, "conversations" to allRows.size, "messagesPersisted" to 0)
        }
        // Only the first 25 stale threads get their messages pulled in this run.
        val messagesPersisted = syncThreadMessages(stale.take(25), mailboxUrn)
        return jsonOf("success" to true, "conversations" to allRows.size, "messagesPersisted" to messagesPersisted)
    }

    // -- mailbox urn --------------------------------------------------

    fun mailboxUrn(json: Any?): String? {
        // Tried in order: an included entity whose urn is already fsd_profile, then the first
        // MiniProfile converted from its fs_miniProfile id, then a truthy `plainId` at the top
        // level. A numeric plainId of 12345.0 yields "urn:li:fsd_profile:12345", since jsString
        // drops the ".0".
        val me = json as? JSONObject
        val inc = LinkedInVoyager.included(json)
        inc.firstOrNull { it.optString("entityUrn").startsWith("urn:li:fsd_profile:") }?.let { return it.optString("entityUrn") }
        // Only the first MiniProfile is examined; if its urn does not match the pattern, control
        // falls through to the plainId check.
        inc.firstOrNull { it.optString("\$type").contains("MiniProfile") }?.let { mp ->
            val id = LinkedInVoyager.firstMatch(mp.optString("entityUrn"), """urn:li:fs_miniProfile:([A-Za-z0-9_-]+)""")
            if (id != null) return "urn:li:fsd_profile:$id"
        }
        return if (LinkedInJs.truthy(me?.opt("plainId"))) "urn:li:fsd_profile:${LinkedInJs.jsString(me!!.opt("plainId"))}" else null
    }

    // -- conversation list --------------------------------------------

    data class Fields(
        var name: String = "",
        var first: String? = null,
        var last: String? = null,
        var headline: String? = null,
        var picture: String? = null
    )

    /**
     * elements are the raw conversation objects found; rows are the normalized ones, which can be
     * fewer because conversations without a urn are dropped.
     */
    data class Page(val elements: List<JSONObject>, val rows: List<JSONObject>, val nextCursor: String?)

    /**
     * Returns an empty Page with a null cursor when the response is not a JSON object, which makes
     * run stop paging.
     */
    fun conversations(json: Any?, mailboxId: String): Page {
        val root = json as? JSONObject ?: return Page(emptyList(), emptyList(), null)
        /**
         * Accepts both a doubly nested `data.data` body and a single `data` level, and finds
         * `included` at the root or under `data`.
         */
        val dataRoot = root.optJSONObject("data")?.optJSONObject("data") ?: root.optJSONObject("data")
        val included = LinkedInJs.get(root, "included") ?: root.optJSONObject("data")?.opt("included")
        val includedList = LinkedInJs.objects(included)
        val byQuery = dataRoot?.optJSONObject("messengerConversationsByCategoryQuery")
        val messengerConversations = byQuery ?: dataRoot?.optJSONObject("messengerConversations")

        /**
         * Three tiers for finding conversations: inline `elements`, then `*elements` keys resolved
         * against included by entityUrn or dashEntityUrn (unresolved keys are dropped), then any
         * included object whose type or urn looks like a conversation.
         */
        var rawElements = LinkedInJs.objects(messengerConversations?.opt("elements"))
        if (rawElements.isEmpty()) {
            val keys = LinkedInJs.list(messengerConversations?.opt("*elements")).filterIsInstance<String>()
            if (keys.isNotEmpty()) {
                rawElements = keys.mapNotNull { k ->
                    includedList.firstOrNull { it.optString("entityUrn") == k || it.optString("dashEntityUrn") == k }
                }
            }
        }
        /**
         * The last tier runs only when a conversations container exists, so an unrelated response
         * with an `included` list yields nothing.
         */
        if (rawElements.isEmpty() && messengerConversations != null && includedList.isNotEmpty()) {
            rawElements = includedList.filter {
                val t = it.optString("\$type")
                val u = it.optString("entityUrn")
                t.contains("Conversation") || t.contains("messengerConversation") || u.contains("messengerConversation") || u.contains("msg_conversation")
            }
        }

        val out = rawElements.mapNotNull { conv ->
            val urn = LinkedInJs.nonEmptyString(conv.opt("entityUrn")) ?: LinkedInJs.nonEmptyString(conv.opt("backendUrn"))
                ?: return@mapNotNull null
            val p = participant(conv, includedList, mailboxId)
            val last = lastMessage(conv, includedList, mailboxId)
            val readStatus = conv.optJSONObject("conversationReadStatus")
            // unread is the first numeric value among the three places, or null when none is a
            // number.
            val unread = listOf(conv.opt("unreadCount"), conv.opt("unreadMessageCount"), readStatus?.opt("unreadCount"))
                .firstOrNull { it is Number }

            // The participant object is extended in place and becomes the row.
            p.apply {
                put("conversationUrn", urn)
                put("lastActivityAt", conv.opt("lastActivityAt") as? Number ?: JSONObject.NULL)
                put("lastMessageText", last.second ?: JSONObject.NULL)
                put("lastMessageIsOutbound", last.first ?: JSONObject.NULL)
                // read prefers an explicit boolean from `read`, `isRead`, then readStatus.read.
                // Otherwise it is derived from unread: 0 gives true, 3 gives false, no number
                // gives JSON null. unreadCount falls back to 0 only when read is true.
                var isRead = LinkedInJs.bool(conv.opt("read"))
                if (isRead == null) isRead = LinkedInJs.bool(conv.opt("isRead"))
                if (isRead == null) isRead = LinkedInJs.bool(readStatus?.opt("read"))
                put("read", isRead ?: (if (unread is Number) unread.toDouble() == 0.0 else JSONObject.NULL))
                put("unreadCount", unread ?: (if (isRead == true) 0 else JSONObject.NULL))
            }
        }

        val metadata = messengerConversations?.optJSONObject("metadata")
        var cursor: String? = null
        if (metadata != null) {
            // A truthy nextCursor or nextStart wins and is stringified, so a numeric nextStart of
            // 25 becomes "25". A blank result falls through to the key scan.
            val c = LinkedInJs.get(metadata, "nextCursor") ?: LinkedInJs.get(metadata, "nextStart")
            cursor = if (LinkedInJs.truthy(c)) LinkedInJs.jsString(c) else {
                // First string-valued key mentioning "next" decides the cursor.
                val nextKey = metadata.keys().asSequence().firstOrNull { key ->
                    metadata.opt(key) is String && key.lowercase().contains("next")
                }
                (nextKey?.let { metadata.opt(it) } as? String)?.ifEmpty { null }
            }
        }
        /**
         * elements holds rawElements rather than out, which is the list run checks to decide
         * whether to keep paging.
         */
        return Page(rawElements, out, cursor)
    }

    /** LinkedIn message bodies: plain string, `{text}`, or a null/falsy value. */
    fun convoText(v: Any?): String? = when (v) {
        is String -> v.trim().ifEmpty { null }
        is JSONObject -> (v.opt("text") as? String)?.trim()?.ifEmpty { null }
        else -> null
    }

    /**
     * Returns the first non-empty direct url (the resolution result, displayImageUrl, url).
     * Otherwise it returns root followed by the first artifact's path segment, e.g. root "R" and
     * path "P" give "RP", or a path that already starts with "http". Only the first artifact is
     * used, not the widest.
     */
    fun pictureUrl(picture: Any?): String? {
        val pic = picture as? JSONObject ?: return null
        val direct = LinkedInJs.get(pic.optJSONObject("displayImageReferenceResolutionResult"), "url")
            ?: LinkedInJs.get(pic, "displayImageUrl") ?: LinkedInJs.get(pic, "url")
        if (direct is String && direct.isNotEmpty()) return direct
        val root = LinkedInJs.get(pic, "rootUrl") ?: LinkedInJs.get(pic, "imageReferenceUrl")
        val artifacts = LinkedInJs.get(pic, "artifacts") ?: pic.optJSONObject("displayImage")?.opt("elements")
        val artifact = LinkedInJs.list(artifacts).firstOrNull() as? JSONObject
        val path = LinkedInJs.get(artifact, "fileIdentifyingUrlPathSegment")
            ?: LinkedInJs.objects(artifact?.opt("identifiers")).firstOrNull()?.let { LinkedInJs.get(it, "identifier") }
        if (LinkedInJs.truthy(root) && LinkedInJs.truthy(path)) return LinkedInJs.jsString(root) + LinkedInJs.jsString(path)
        if (path is String && path.startsWith("http")) return path
        return null
    }

    /**
     * Non-string values are stringified JS-style, so the number 7 gives "7" and an object gives
     * "[object Object]".
     */
    private fun firstTruthyString(values: List<Any?>): String? {
        val value = values.firstOrNull { LinkedInJs.truthy(it) } ?: return null
        return value as? String ?: LinkedInJs.jsString(value)
    }

    /**
     * Gathers candidate objects for profile id `pid` and fills each field from the first candidate
     * that has it. A candidate with only a first name sets name to that alone, and later
     * candidates never change name. The loop stops once name, picture and headline are all set.
     */
    fun fields(pid: String, conv: JSONObject, included: List<JSONObject>): Fields {
        val out = Fields()
        val candidates = mutableListOf<JSONObject>()
        val participants = LinkedInJs.objects(LinkedInJs.get(conv, "participants") ?: LinkedInJs.get(conv, "conversationParticipants"))
        val matchedParticipant = participants.firstOrNull {
            val key = firstTruthyString(listOf(it.opt("entityUrn"), it.opt("hostIdentityUrn"), it.opt("*messengerMember"))) ?: ""
            // Matching is by substring, and it also checks the participant's whole JSON text, so
            // the first participant mentioning pid anywhere is taken.
            key.contains(pid) || it.toString().contains(pid)
        }
        if (matchedParticipant != null) {
            val member = matchedParticipant.optJSONObject("participantType")?.optJSONObject("member")
            if (member != null && LinkedInJs.truthy(member)) candidates.add(member)
            candidates.add(matchedParticipant)
        }
        // Included entities are matched by entityUrn or hostIdentityUrn only. Each adds its member
        // object and, when it has a firstName or a person-like $type, itself.
        for (inc in included) {
            val key = firstTruthyString(listOf(inc.opt("entityUrn"), inc.opt("hostIdentityUrn"))) ?: ""
            if (!key.contains(pid)) continue
            inc.optJSONObject("participantType")?.optJSONObject("member")?.let { candidates.add(it) }
            val type = inc.optString("\$type")
            if (LinkedInJs.truthy(inc.opt("firstName")) || type.contains("Profile") || type.contains("Member") || type.contains("Participant")) candidates.add(inc)
        }
        for (p in candidates) {
            val f = convoText(p.opt("firstName"))
            val l = convoText(p.opt("lastName"))
            if (out.first == null && f != null) out.first = f
            if (out.last == null && l != null) out.last = l
            if (out.name.isEmpty()) ("${f ?: ""} ${l ?: ""}").trim().takeIf { it.isNotEmpty() }?.let { out.name = it }
            if (out.headline == null) out.headline = convoText(p.opt("headline"))
            if (out.picture == null) {
                val pic = LinkedInJs.get(p, "profilePicture")
                    ?: LinkedInJs.get(p, "picture")
                    ?: LinkedInJs.get(p, "profilePictureV2")
                    ?: p.optJSONObject("miniProfile")?.opt("picture")
                out.picture = pictureUrl(pic)
            }
            if (out.name.isNotEmpty() && out.picture != null && out.headline != null) break
        }
        return out
    }

    fun participant(conv: JSONObject, included: List<JSONObject>, mailboxId: String): JSONObject {
        // Every fsd_profile urn anywhere in the conversation JSON counts, except the mailbox's
        // own. They are de-duplicated in order of first appearance, and the first becomes the
        // primary participant.
        val urns = LinkedInJs.allMatches(conv.toString(), """urn:li:fsd_profile:([A-Za-z0-9_-]+)""")
            .filter { it[1] != mailboxId }
            .map { "urn:li:fsd_profile:${it[1]}" }
            .distinct()
        val fjs = urns.map { fields(it.removePrefix("urn:li:fsd_profile:"), conv, included) }
        val primary = fjs.firstOrNull()
        return jsonOf(
            "participantUrns" to urns,
            "participantNames" to fjs.map { it.name },
            "participantName" to (primary?.name ?: ""),
            "participantFirstName" to primary?.first,
            "participantLastName" to primary?.last,
            "participantHeadline" to primary?.headline,
            "participantPictureUrl" to primary?.picture
        )
    }

    /**
     * Returns (isOutbound, text) for the newest message; either part is null when it cannot be
     * determined.
     */
    fun lastMessage(conv: JSONObject, included: List<JSONObject>, mailboxId: String): Pair<Boolean?, String?> {
        fun resolve(ref: Any?): JSONObject? {
            val key = (ref as? String)?.takeIf { it.isNotEmpty() } ?: return null
            return included.firstOrNull { it.optString("entityUrn") == key || it.optString("dashEntityUrn") == key }
        }

        val messages = LinkedInJs.get(conv, "messages")
        val events = LinkedInJs.get(conv, "events")
        val messageElements = LinkedInJs.list(
            LinkedInJs.get(messages, "elements") ?: messages as? JSONArray
                ?: LinkedInJs.get(events, "elements") ?: events as? JSONArray
                ?: conv.optJSONObject("conversation")?.opt("events")
        )
        // Used only when no inline message list exists; reference strings that do not resolve
        // against included are dropped.
        val refs = messageElements.ifEmpty {
            LinkedInJs.list(
                LinkedInJs.get(messages, "*elements")
                    ?: LinkedInJs.get(conv, "*messages")
                    ?: LinkedInJs.get(conv, "*events")
            ).mapNotNull { ref -> resolve(ref) }
        }
        // Ranks by deliveredAt, else createdAt; messages with neither rank lowest, and among ties
        // maxByOrNull keeps the earliest.
        val latest = refs.filterIsInstance<JSONObject>().maxByOrNull {
            val d = LinkedInJs.number(it.opt("deliveredAt").takeIf { v -> v !is Boolean }) ?: LinkedInJs.number(it.opt("createdAt").takeIf { v -> v !is Boolean })
            d ?: Double.NEGATIVE_INFINITY
        } ?: return Pair(null, null)

        // Ternary chain: body → bodyText → subject.
        var text = convoText(latest.opt("body"))
            ?: convoText(latest.opt("bodyText"))
            ?: convoText(latest.opt("subject"))
        // When body, bodyText and subject are all blank, render content is tried, including
        // `*renderContentUnions` refs resolved through included. The first candidate with text,
        // bodyText or an emoji wins.
        if (text == null) {
            val rendered = LinkedInJs.get(latest, "renderContent") ?: LinkedInJs.get(latest, "renderContentUnions")
                ?: LinkedInJs.list(latest.opt("*renderContentUnions")).takeIf { it.isNotEmpty() }
                    ?.let { unionRefs -> JSONArray(unionRefs.mapNotNull { ref -> resolve(ref) }) }
            val candidates = when (rendered) {
                is JSONArray -> LinkedInJs.objects(rendered)
                is JSONObject -> listOf(rendered)
                else -> emptyList()
            }
            for (c in candidates) {
                text = convoText(c.opt("text")) ?: convoText(c.opt("bodyText")) ?: convoText(c.opt("emoji")) ?: convoText(c.optJSONObject("emojiMessage")?.opt("emoji"))
                if (text != null) break
            }
        }
        // Without a mailbox id the direction cannot be compared, so only the text is returned.
        if (mailboxId.isEmpty()) return Pair(null, text)

        val senders = listOf(
            latest.opt("sender"),
            resolve(latest.opt("*sender")),
            latest.opt("from"),
            resolve(latest.opt("*from"))
        ).filter { LinkedInJs.truthy(it) && it != JSONObject.NULL }
        if (senders.isEmpty()) return Pair(null, text)
        val ids = senders.flatMap { sender ->
            LinkedInJs.allMatches(sender.toString(), """urn:li:fsd_profile:([A-Za-z0-9_-]+)""").map { it[1] }
        }.distinct()
        // Direction needs exactly one distinct profile id across all sender fields. A sender
        // object mentioning two ids gives null, and one id gives true only when it equals the
        // mailbox id.
        if (ids.size != 1) return Pair(null, text)
        return Pair(ids[0] == mailboxId, text)
    }

    // -- messages + per-thread -------------------------------------------------

    fun messagePage(conversationUrn: String, mailboxUrn: String, prevCursor: String?): LinkedInVoyager.Request {
        val conv = LinkedInVoyager.restli(LinkedInVoyager.conversationUrn(conversationUrn, mailboxUrn))
        // The first page omits prevCursor; later pages pass it URL-encoded and quoted.
        val query = if (prevCursor != null)
            "(conversationUrn:$conv,count:$MESSAGE_PAGE_SIZE,prevCursor:\"${LinkedInVoyager.encodeURIComponent(prevCursor)}\")"
        else "(conversationUrn:$conv,count:$MESSAGE_PAGE_SIZE)"
        val qid = if (prevCursor != null) MESSAGES_PAGE_QUERY else MESSAGES_QUERY
        return LinkedInVoyager.Request("$GRAPHQL?queryId=$qid&variables=$query")
    }

    /**
     * For each thread with a conversationUrn, pages are fetched newest first and each raw page is
     * forwarded to the backend, which persists them and reports the count. Paging continues only
     * while the backend returns needMore together with a truthy prevCursor.
     */
    suspend fun syncThreadMessages(threads: List<JSONObject>, mailboxUrn: String): Int {
        var messagesPersisted = 0
        for (thread in threads) {
            val conversationUrn = LinkedInJs.nonEmptyString(thread.opt("conversationUrn")) ?: continue
            var cursor: String? = null
            for (pageNum in 0 until MESSAGE_MAX_PAGES) {
                val response = LinkedInPhone.call(messagePage(conversationUrn, mailboxUrn, cursor))
                // A page that did not parse as JSON is forwarded as its non-empty text.
                val body = response.json ?: response.text?.takeIf { it.isNotEmpty() }
                if (body == null || !response.ok || !LinkedInJs.truthy(body)) break
                // A missing or falsy since (0, "") is sent as 0.
                val since = thread.opt("since").takeIf { LinkedInJs.truthy(it) } ?: 0
                val forwarded = jsonOf(
                    "conversationUrn" to conversationUrn,
                    "mailboxUrn" to mailboxUrn,
                    "pages" to JSONArray().put(body),
                    "since" to since
                )
                val persist = LinkedInAppApi.call("POST", "/api/linkedin/messaging/sync-messages", forwarded)
                // A failed persist ends only this thread; remaining threads still run.
                if (!persist.ok) break
                // A non-numeric `persisted` adds 0.
                messagesPersisted += (persist.obj?.opt("persisted") as? Number)?.toInt() ?: 0
                val prev = persist.obj?.opt("prevCursor")
                if (LinkedInJs.truthy(persist.obj?.opt("needMore")) && LinkedInJs.truthy(prev)) {
                    // The next cursor comes from the backend's reply, not from the LinkedIn page
                    // itself.
                    cursor = LinkedInJs.jsString(prev)
                } else break
                LinkedInAppApi.sleep(200)
            }
            // A 350 ms pause follows every thread, including the last; pages within a thread are
            // spaced by 200 ms.
            LinkedInAppApi.sleep(350)
        }
        return messagesPersisted
    }
}

/** @return the content, or null when JSON null or empty. */
private fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content.takeIf { it.isNotEmpty() }
