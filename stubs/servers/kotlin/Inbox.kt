// Stand-in for the unified inbox's parts of the product API (api.example), not the real server, over the resource
// store's inbox feed and mailbox: the feed (/api/inbox/feed, newest first) narrowed by `channel`, `awaiting` and `target` (target
// accounts from the PostgREST stand-in's target_accounts rows) and, with `exclude_handled`, less the threads marked handled
// (/api/home/waiting/dismiss, until a newer message), the mailbox's threads by `label`, `unread`, `direction` and
// `search` (/api/gmail/threads; a thread without `labels` is in INBOX, a trashed one only in TRASH) and their filing (/api/gmail/threads/bulk:
// move to a label (out of the trash too), archive, trash (keeping its labels), back to the inbox, star, read state; by thread id or the feed row's id; a thread's
// `is_read` PATCHed at its own path too), a person's,
// company's or deal's conversations (/api/inbox/entity-conversations, the feed's rows that are theirs), saved
// mail views (/api/gmail/views: list, save, delete by `id`), a
// conversation's star (/api/inbox/star, as the PostgREST stand-in's conversation_stars rows the feed reads), read
// state (a read one's `unread_count` 0) and status on its feed row, the workspace's tags (/api/tags, the tags rows) and a tag on mail threads
// (/api/gmail/tags/threads, the gmail_thread_tags rows the feed reads), a sent reply (/api/gmail/send) kept as the newest message of
// its thread (nothing is mailed), a draft (/api/gmail/drafts) as a new thread under DRAFT, folders made by name (POST /api/gmail/labels), the workspace's conversation
// statuses (/api/gmail/statuses), a conversation's follow-up (/api/follow-ups) and the phone's LinkedIn conversation
// list (/api/linkedin/messaging/sync-conversations) kept as the PostgREST stand-in's linkedin_conversations and
// linkedin_messages rows and the feed's rows, of which the workspace's devices are told on its live bus, a thread's message
// pages (/api/linkedin/messaging/sync-messages) kept as its linkedin_messages rows, and the participants' profiles the phone
// resolved (/api/linkedin/messaging/enrich-participants) written onto their linkedin_conversations rows, the accounts allowed
// to sync messages (/api/linkedin/messaging/sync-account: registered, read, removed) as linkedin_sync_accounts rows. The People
// and Companies lists (/api/inbox/people|companies: the contacts and companies rows with their latest feed
// conversation, by `search`, paged) and a link's preview (/api/og-preview, the Open Graph tags of the page the
// third-party sites' stand-in holds). A thread's star or read state shows on its feed row too. A LinkedIn connection
// request the app keeps (/api/linkedin/connect/persist) becomes a linkedin_connection_requests row, sent by the caller.
// An SMS, WhatsApp, Slack or iMessage conversation's messages (/api/sms/messages, /api/whatsapp/conversation, /api/slack/messages,
// /api/imessage/messages) are its feed row's `messages`, and a reply sent there (/api/sms/send, /api/whatsapp/send, /api/slack/send,
// /api/imessage/send) is kept as its newest, as is a file sent there (/api/whatsapp/send-media, /api/slack/send-media: kept in
// storage; an iMessage's `attachmentPaths`, its files uploaded to storage first: the message's `media`; a file sent alone reads
// "[Attachment]" on its row, as the app's echo of it).
package company.thetool.everything.standins

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.Instant
import java.util.Base64
import java.util.UUID

class InboxApi(
    private val tables: Tables, private val auth: AuthStandIn, private val store: MutableMap<String, JsonElement>,
    private val realtime: RealtimeStandIn, private val storage: Storage,
) {

    /** The answer for [path] on api.example, or null when another stand-in serves it. */
    fun handle(request: RecordedRequest, path: String, body: JsonObject): MockResponse? {
        val method = request.method!!
        val url = request.requestUrl!!
        return synchronized(store) {
            when {
                method == "GET" && path == "/api/inbox/feed" -> feed(url)
                method == "GET" && path == "/api/inbox/entity-conversations" && store["api.example$path"] == null -> synchronized(tables) { entityConversations(url) }
                method == "GET" && path == "/api/og-preview" -> ogPreview(url)
                method == "GET" && (path == "/api/inbox/people" || path == "/api/inbox/companies") && store["api.example$path"] == null -> synchronized(tables) { directory(path.endsWith("people"), url) }
                method == "GET" && path == "/api/gmail/threads" -> mailThreads(url)
                method == "GET" && path.startsWith("/api/gmail/threads/") -> mailThread(request, path.removePrefix("/api/gmail/threads/"))
                method == "POST" && path == "/api/gmail/threads/bulk" -> fileThreads(body)
                // A thread read (or unread) by its own path is filed as the bulk read state is.
                method == "PATCH" && path.startsWith("/api/gmail/threads/") && "is_read" in body -> fileThreads(JsonObject(mapOf(
                    "threadIds" to JsonArray(listOf(JsonPrimitive(path.removePrefix("/api/gmail/threads/")))),
                    "action" to JsonPrimitive(if (body.str("is_read") == "false") "mark_unread" else "mark_read"))))
                method == "POST" && path == "/api/gmail/send" -> sendMail(request, body)
                method == "POST" && path == "/api/gmail/drafts" -> sendMail(request, body, draft = true)
                method == "POST" && path in chatPaths -> chatMessages(chatPaths.getValue(path), body)
                method == "POST" && path in chatSends -> chatSend(chatSends.getValue(path), body)
                method == "POST" && path in mediaSends -> chatMedia(mediaSends.getValue(path), request, body)
                method == "GET" && path == "/api/imessage/messages" -> chatMessages("imessage", JsonObject(url.queryParameterNames.associateWith { JsonPrimitive(url.queryParameter(it)) }))
                // A website chat's messages and replies, by the conversation in its path.
                path.startsWith("/api/website-chat/conversations/") && path.endsWith("/messages") && store["api.example$path"] == null -> {
                    val chat = JsonObject(body + ("conversationId" to JsonPrimitive(path.split("/")[4])))
                    when (method) { "GET" -> chatMessages("chat", chat); "POST" -> chatSend("chat", chat); else -> null }
                }
                method == "POST" && path == "/api/inbox/star" -> synchronized(tables) { star(request, body) }
                path == "/api/tags" && (method == "GET" || method == "POST") -> synchronized(tables) { tags(method, body) }
                path == "/api/gmail/tags/threads" && (method == "POST" || method == "DELETE") -> synchronized(tables) { tagThreads(method, body) }
                method == "POST" && (path == "/api/inbox/mark-read" || path == "/api/inbox/status") -> markConversations(path, body)
                method == "POST" && path == "/api/gmail/labels" -> createLabel(body)
                path.startsWith("/api/gmail/statuses") -> statuses(method, path.removePrefix("/api/gmail/statuses").trim('/'), body)
                path == "/api/follow-ups" -> followUps(method, url, body)
                path == "/api/gmail/views" -> views(method, url, body)
                // The phone's own check of its mailbox (a POST without `register`) is kept at the path as sent.
                path == "/api/linkedin/messaging/sync-account" && (method != "POST" || body.str("register") == "true") -> synchronized(tables) { syncAccounts(request, method, body) }
                method == "POST" && path == "/api/linkedin/messaging/sync-conversations" -> synchronized(tables) { syncLinkedIn(request, body) }
                method == "POST" && path == "/api/linkedin/messaging/sync-messages" -> synchronized(tables) { syncLinkedInMessages(body) }
                method == "POST" && path == "/api/linkedin/messaging/enrich-participants" -> synchronized(tables) { enrichParticipants(body) }
                method == "POST" && path == "/api/linkedin/connect/persist" -> synchronized(tables) {
                    json(200, buildJsonObject { put("request", tables.insert("linkedin_connection_requests", mapOf(
                        "workspace_id" to body["workspaceId"], "contact_id" to body["contactId"], "status" to body["status"], "custom_message" to body["customMessage"],
                        "target_linkedin_urn" to Tables.text(body["profileUrn"])?.ifEmpty { null }, "sent_by" to auth.userId(request), "sent_at" to Instant.now().toString(),
                    ).mapValues { (_, v) -> v as? JsonElement ?: (v as String?)?.let(::JsonPrimitive) ?: JsonNull })) }.toString())
                }
                else -> null
            }
        }
    }

    private fun list(key: String, field: String): List<JsonObject> =
        ((store[key] as? JsonObject)?.get(field) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    private fun setList(key: String, field: String, items: List<JsonObject>) {
        store[key] = JsonObject((store[key] as? JsonObject).orEmpty() + (field to JsonArray(items)))
    }

    /** The feed's conversations, last heard from first, of one `channel` (`messages` is iMessage and SMS), whose turn it is (`awaiting`:
     *  `them` when the last message was ours), at `target` accounts or prospects (the company, or the person's), and
     *  for mail, the `unread` ones (`filter`) and those with a person on record (`scope=records`). */
    private fun feed(url: HttpUrl): MockResponse? {
        val key = "api.example/api/inbox/feed"
        val all = store[key] as? JsonObject ?: return null
        if (all.containsKey("_status")) return null
        val channel = url.queryParameter("channel")
        val awaiting = url.queryParameter("awaiting")
        val targets = tables.rows("target_accounts").mapNotNull { it.str("company_id") }.toSet()
        // A row whose mail thread is filed out of the inbox (archived, trashed, moved to a folder) leaves the feed.
        val filed = list("api.example/api/gmail/threads", "threads")
            .filter { t -> (t["labels"] as? JsonArray)?.map { Tables.text(it) }?.let { "INBOX" !in it || "TRASH" in it } == true }.mapNotNull { it.str("id") }.toSet()
        // A thread marked handled (/api/home/waiting/dismiss, its last word, not undone) stays out of `exclude_handled`
        // until a message newer than the one it was dismissed at.
        val handled = (store["api.example/api/home/waiting/dismiss"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .associateBy { "${it.str("channel")}/${it.str("conversationRef")}" }.filterValues { it.str("undo") != "true" }
        val kept = list(key, "conversations").filter { c ->
            val ch = c.str("channel")
            val dismissed = handled["$ch/${c.str("conversation_ref") ?: c.str("id")}"]
            (url.queryParameter("exclude_handled") != "1" || dismissed == null ||
                c.str("last_message_at").orEmpty() > dismissed.str("lastMessageAt").orEmpty()) &&
            c.str("conversation_ref") !in filed &&
                (channel == null || ch == channel || (channel == "messages" && (ch == "imessage" || ch == "sms"))) &&
                when (awaiting) {
                    "them" -> c.str("last_sender_is_outbound") == "true"
                    "you" -> c.str("last_sender_is_outbound") != "true"
                    else -> true
                } &&
                when (url.queryParameter("target")) {
                    "accounts" -> companyOf(c) in targets
                    "prospects" -> c.str("contact_id") != null && companyOf(c) in targets
                    else -> true
                } &&
                // Mail's filter (`unread`) and scope (`records`: the threads with a person on record).
                (url.queryParameter("filter") != "unread" || c.str("is_read") == "false") &&
                (url.queryParameter("scope") != "records" || c.str("contact_id") != null)
        }.sortedByDescending { it.str("last_message_at").orEmpty() }
        val page = url.queryParameter("page")?.toIntOrNull() ?: 0
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 50
        return json(200, JsonObject(all + ("total" to JsonPrimitive(kept.size)) +
            ("conversations" to JsonArray(kept.drop(page * limit).take(limit)))).toString())
    }

    /** A feed row's company: its own, or its person's. */
    private fun companyOf(c: JsonObject) = c.str("company_id")
        ?: tables.rows("contacts").firstOrNull { it.str("id") == c.str("contact_id") }?.str("company_id")

    /** The feed's conversations with one person (`contact_id`), one company (`company_id`: with it or its people) or
     *  a deal's people and companies (`deal_id`), newest first, at most `limit`. */
    private fun entityConversations(url: HttpUrl): MockResponse {
        val contact = url.queryParameter("contact_id")
        val company = url.queryParameter("company_id").takeIf { contact == null }
        val deal = url.queryParameter("deal_id").takeIf { contact == null && company == null }
        fun linked(table: String, column: String) = tables.rows(table).filter { it.str("deal_id") == deal }.mapNotNull { it.str(column) }.toSet()
        val people = if (contact != null) setOf(contact) else if (deal != null) linked("deal_contacts", "contact_id") else emptySet()
        val companies = if (company != null) setOf(company) else if (deal != null) linked("deal_companies", "company_id") else emptySet()
        val kept = list("api.example/api/inbox/feed", "conversations")
            .filter { c -> c.str("contact_id") in people || companyOf(c) in companies }
            .sortedByDescending { it.str("last_message_at").orEmpty() }
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: kept.size
        return json(200, buildJsonObject {
            put("conversations", JsonArray(kept.take(limit))); put("total", kept.size)
        }.toString())
    }

    /** The people (`contacts`) or companies, each with its latest feed conversation's channel, snippet, time and
     *  status, those last heard from first; narrowed by `search` (name, email or domain, a person's company), paged. */
    private fun directory(people: Boolean, url: HttpUrl): MockResponse {
        val companies = tables.rows("companies").associateBy { it.str("id") }
        val feed = list("api.example/api/inbox/feed", "conversations")
        val search = url.queryParameter("search")?.trim()?.lowercase().orEmpty()
        val rows = tables.rows(if (people) "contacts" else "companies").map { r ->
            val company = if (people) companies[r.str("company_id")] else r
            val last = feed.filter { if (people) it.str("contact_id") == r.str("id") else companyOf(it) == r.str("id") }
                .maxByOrNull { it.str("last_message_at").orEmpty() }
            JsonObject(r + mapOf("company_name" to (company?.get("name") ?: JsonNull), "company_domain" to (company?.get("domain") ?: JsonNull),
                "company_logo_url" to (company?.get("logo_url") ?: JsonNull), "last_channel" to (last?.get("channel") ?: JsonNull),
                "last_snippet" to (last?.get("snippet") ?: JsonNull), "last_message_at" to (last?.get("last_message_at") ?: JsonNull),
                "status_id" to (last?.get("status_id") ?: JsonNull)))
        }.filter { r -> search.isEmpty() || listOf("name", "email", "domain", "company_name").any { r.str(it)?.lowercase()?.contains(search) == true } }
            .sortedWith(compareByDescending<JsonObject> { it.str("last_message_at").orEmpty() }.thenBy { it.str("name").orEmpty() })
        val page = url.queryParameter("page")?.toIntOrNull() ?: 0
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 50
        return json(200, buildJsonObject {
            put(if (people) "contacts" else "companies", JsonArray(rows.drop(page * limit).take(limit))); put("total", rows.size)
        }.toString())
    }

    /** A link's preview (`url`): the Open Graph title, image, site name and description of the page the third-party
     *  sites' stand-in holds for it (the page's title when there is no og:title); `{}` when it holds none. */
    private fun ogPreview(url: HttpUrl): MockResponse {
        val page = url.queryParameter("url")?.toHttpUrlOrNull()?.let { store[it.host + it.encodedPath.trimEnd('/')] } as? JsonPrimitive
        val html = page?.content.orEmpty()
        fun meta(name: String) = Regex("<meta[^>]+(?:property|name)=[\"']og:$name[\"'][^>]*content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
        return json(200, buildJsonObject {
            (meta("title") ?: Regex("<title>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1))?.let { put("title", it.trim()) }
            meta("image")?.let { put("image", it) }; meta("site_name")?.let { put("siteName", it) }; meta("description")?.let { put("description", it) }
        }.toString())
    }

    /** The mailbox's threads under the `label` asked for (a folder or a label id; STARRED holds the starred ones out of the trash), the unread ones with `unread`,
     *  and those whose subject, snippet or sender holds `search`. */
    private fun mailThreads(url: HttpUrl): MockResponse? {
        val key = "api.example/api/gmail/threads"
        val all = store[key] as? JsonObject ?: return null
        val label = url.queryParameter("label") ?: "INBOX"
        val unread = url.queryParameter("unread") == "true"
        val search = url.queryParameter("search")?.trim()?.lowercase().orEmpty()
        val direction = url.queryParameter("direction")
        val threads = list(key, "threads").filter { t ->
            // A thread in the Trash keeps its other labels but is listed only under TRASH.
            val labels = (t["labels"] as? JsonArray)?.mapNotNull { Tables.text(it) }
            (label == "TRASH" || labels?.contains("TRASH") != true) &&
                (labels?.contains(label) ?: (label == "INBOX") || (label == "STARRED" && t.str("is_starred") == "true")) &&
                (direction == null || directionOf(t) == direction) &&
                (!unread || t.str("unread") == "true" || t.str("is_read") == "false") &&
                // A search matches the subject, the snippet, the sender and the people it is with (its participants and person).
                (search.isEmpty() || (listOf("subject", "snippet", "from_name", "from_email").mapNotNull { t.str(it) } +
                    (t["participants"] as? JsonArray).orEmpty().flatMap { p -> listOf("name", "email").mapNotNull { (p as? JsonObject)?.str(it) } } +
                    listOfNotNull((t["contact"] as? JsonObject)?.str("name"))).any { it.lowercase().contains(search) })
        }
        return json(200, JsonObject(all + ("threads" to JsonArray(threads))).toString())
    }

    /** Whose a thread is (`direction`): `customers` or `prospects` by its person's company's status, `internal` with no
     *  person on record. */
    private fun directionOf(t: JsonObject): String? = synchronized(tables) {
        val contact = t.str("contact_id") ?: return@synchronized "internal"
        val company = tables.rows("contacts").firstOrNull { it.str("id") == contact }?.str("company_id")
        when (tables.byId("companies", company)?.str("status")) { "customer" -> "customers"; "prospect" -> "prospects"; else -> null }
    }

    /** A thread (`id`) with its messages as stored, its `thread` carrying the mailbox's row for it (labels, participants,
     *  person and company) and `accountEmail` the mailbox's address (the gmail_accounts row the thread names, else the
     *  caller's, whose mailbox this is); null when the mailbox holds no such thread. */
    private fun mailThread(request: RecordedRequest, id: String): MockResponse? {
        val stored = store["api.example/api/gmail/threads/$id"] as? JsonObject ?: return null
        val row = list("api.example/api/gmail/threads", "threads").firstOrNull { it.str("id") == id }
        if (row == null || stored.containsKey("_status")) return null
        val account = synchronized(tables) {
            tables.byId("gmail_accounts", row.str("gmail_account_id"))?.str("email") ?: tables.byId("profiles", auth.userId(request))?.str("email")
        }
        return json(200, JsonObject(stored + ("thread" to JsonObject(row + (stored["thread"] as? JsonObject).orEmpty())) +
            ("accountEmail" to JsonPrimitive(account))).toString())
    }

    /** Files threads (`threadIds`) by `action`: `move_to_label` (`labelId`), `archive` (out of INBOX), `trash`, `move_to_inbox`. */
    private fun fileThreads(body: JsonObject): MockResponse? {
        val key = "api.example/api/gmail/threads"
        if (store[key] !is JsonObject) return null
        val asked = (body["threadIds"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.toSet()
        val ids = asked + feedRows(asked).mapNotNull { it.str("conversation_ref") }
        val action = Tables.text(body["action"])
        val flags = mapOf("star" to ("is_starred" to true), "unstar" to ("is_starred" to false),
            "mark_read" to ("is_read" to true), "mark_unread" to ("is_read" to false))
        setList(key, "threads", list(key, "threads").map { o ->
            if (o.str("id") !in ids) return@map o
            flags[action]?.let { (field, on) ->
                return@map JsonObject(o + (field to JsonPrimitive(on)) + (if (field == "is_read") mapOf("unread" to JsonPrimitive(!on)) else emptyMap()))
            }
            val labels = (o["labels"] as? JsonArray)?.mapNotNull { Tables.text(it) } ?: listOf("INBOX")
            val next = when (action) {
                "move_to_label" -> labels - "INBOX" - "TRASH" + listOfNotNull(Tables.text(body["labelId"]))
                "archive" -> labels - "INBOX"
                "trash" -> labels + "TRASH"
                "move_to_inbox" -> labels - "TRASH" + "INBOX"
                else -> labels
            }.distinct()
            JsonObject(o + ("labels" to JsonArray(next.map(::JsonPrimitive))))
        })
        // A star or read state shows on the threads' feed rows as well.
        val feed = "api.example/api/inbox/feed"
        flags[action]?.takeIf { store[feed] is JsonObject }?.let { (field, on) ->
            setList(feed, "conversations", list(feed, "conversations").map {
                if (it.str("id") in ids || it.str("conversation_ref") in ids) JsonObject(it + (field to JsonPrimitive(on))) else it
            })
        }
        return json(200, """{"success":true}""")
    }

    private val chatPaths = mapOf("/api/sms/messages" to "sms", "/api/whatsapp/conversation" to "whatsapp", "/api/slack/messages" to "slack")
    private val chatSends = mapOf("/api/sms/send" to "sms", "/api/whatsapp/send" to "whatsapp", "/api/slack/send" to "slack", "/api/imessage/send" to "imessage")
    private val mediaSends = mapOf("/api/whatsapp/send-media" to "whatsapp", "/api/slack/send-media" to "slack")

    /** The feed row of a `channel` conversation (`conversationId`; an SMS reply's by its `phone`, its sms_conversations row's). */
    private fun chatRow(channel: String, body: JsonObject): JsonObject? {
        val ref = body.str("conversationId") ?: body.str("phone")?.let { phone ->
            synchronized(tables) { tables.rows("sms_conversations").firstOrNull { it.str("phone_number") == phone }?.str("id") }
        }
        return list("api.example/api/inbox/feed", "conversations").firstOrNull { it.str("channel") == channel && it.str("conversation_ref") == ref }
    }

    /** An SMS, WhatsApp, Slack, iMessage or website chat conversation's messages: its feed row's `messages`, the latest `limit`. */
    private fun chatMessages(channel: String, body: JsonObject): MockResponse? {
        val messages = ((chatRow(channel, body) ?: return null)["messages"] as? JsonArray).orEmpty()
        return json(200, buildJsonObject { put("messages", JsonArray(messages.takeLast(body.str("limit")?.toIntOrNull() ?: messages.size))) }.toString())
    }

    /** A reply sent on SMS, WhatsApp, Slack, iMessage or website chat (`message`, `text` or `content`, quoting `replyTo`, with its `media`
     *  or an iMessage's `attachmentPaths`, kept as a list as the app reads it back) kept as its feed row's newest message. */
    private fun chatSend(channel: String, body: JsonObject): MockResponse? {
        val row = chatRow(channel, body) ?: return null
        val now = Instant.now().toString()
        val text = body.str("message") ?: body.str("text") ?: body.str("content").orEmpty()
        // An iMessage's files come as the storage paths of their uploads (/api/messages/attachments, "<id>-<filename>").
        val media = body["media"]?.let { it as? JsonArray ?: JsonArray(listOf(it)) } ?: (body["attachmentPaths"] as? JsonArray)?.takeIf { it.isNotEmpty() }
            ?.let { paths -> JsonArray(paths.mapNotNull { Tables.text(it) }.map { p -> storedMedia(p, p.substringAfterLast('/').substringAfter('-')) }) }
        val message = buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("content", text); put("is_outbound", true); put("sent_at", now)
            body["replyTo"]?.let { put("reply_to", it) }
            media?.let { put("media", it) }
        }
        setList("api.example/api/inbox/feed", "conversations", list("api.example/api/inbox/feed", "conversations").map {
            if (it != row) it else JsonObject(it + mapOf("messages" to JsonArray((it["messages"] as? JsonArray).orEmpty() + message),
                "snippet" to JsonPrimitive(text.ifEmpty { if (media != null) "[Attachment]" else "" }.take(200)), "last_message_at" to JsonPrimitive(now), "last_sender_is_outbound" to JsonPrimitive(true)))
        })
        return json(200, buildJsonObject { put("success", true); put("message", message) }.toString())
    }

    /** A file sent on WhatsApp (Base64 `data`, `mimetype`, `filename`, with its `caption`) or Slack (a form's `file` and
     *  `conversationId`), kept in storage and then as a reply whose `media` is the file, as a website chat's is. */
    private fun chatMedia(channel: String, request: RecordedRequest, body: JsonObject): MockResponse? {
        var fields = body
        var file = body.str("data")?.let { Storage.Object(Base64.getDecoder().decode(it), body.str("mimetype") ?: "application/octet-stream") }
        var name = body.str("filename")
        request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")?.let { boundary ->
            MultipartReader(request.body.clone(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val field = disposition.substringAfter("name=\"", "").substringBefore('"')
                    if (field != "file") { fields = JsonObject(fields + (field to JsonPrimitive(part.body.readUtf8()))); continue }
                    file = Storage.Object(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                    name = disposition.substringAfter("filename=\"", "").substringBefore('"').ifEmpty { null }
                }
            }
        }
        val kept = file ?: return json(400, """{"error":"No file"}""")
        val key = "inbox-media/${UUID.randomUUID()}"
        storage.objects[key] = kept
        return chatSend(channel, JsonObject(fields + mapOf("message" to (body["caption"] ?: JsonPrimitive("")), "media" to storedMedia(key, name))))
    }

    /** A message's file as the app reads it: the stored object's type, its public URL and its name. */
    private fun storedMedia(key: String, name: String?) = buildJsonObject {
        put("type", storage.objects[key]?.contentType); put("url", "https://auth-backend.example/storage/v1/object/public/$key"); put("filename", name)
    }

    /** The feed's rows named by their own id or their conversation's. */
    private fun feedRows(ids: Set<String>) =
        list("api.example/api/inbox/feed", "conversations").filter { it.str("id") in ids || it.str("conversation_ref") in ids }

    /** Stars or unstars (`starred`) the conversations (`conversationIds`: feed row ids or conversation refs) for the
     *  signed-in person: their conversation_stars rows, by the row's channel and conversation. */
    private fun star(request: RecordedRequest, body: JsonObject): MockResponse {
        val user = auth.userId(request) ?: return json(401, """{"error":"Not signed in"}""")
        val on = body.str("starred") == "true"
        val ids = (body["conversationIds"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.toSet()
        val targets = feedRows(ids).map { (it.str("channel") ?: body.str("channel")) to (it.str("conversation_ref") ?: it.str("id")) }
            .ifEmpty { ids.map { body.str("channel") to it } }
        val stars = tables.rows("conversation_stars")
        for ((channel, ref) in targets) {
            stars.removeAll { it.str("user_id") == user && it.str("conversation_ref") == ref }
            if (on) tables.insert("conversation_stars", mapOf("user_id" to JsonPrimitive(user), "channel" to JsonPrimitive(channel),
                "conversation_ref" to JsonPrimitive(ref)))
        }
        return json(200, """{"success":true}""")
    }

    /** The workspace's tags, and a new one by `name` and `color`. */
    private fun tags(method: String, body: JsonObject): MockResponse =
        if (method == "GET") json(200, buildJsonObject { put("tags", JsonArray(tables.rows("tags"))) }.toString())
        else json(200, buildJsonObject {
            put("tag", tables.insert("tags", mapOf("name" to (body["name"] ?: JsonPrimitive("")), "color" to (body["color"] ?: JsonPrimitive("gray")))))
        }.toString())

    /** Puts the tag (`tagId`) on the mail threads (`threadIds`: thread ids or their feed rows' ids), or takes it off. */
    private fun tagThreads(method: String, body: JsonObject): MockResponse {
        val asked = (body["threadIds"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.toSet()
        val byRow = feedRows(asked).associate { it.str("id") to it.str("conversation_ref") }
        val tag = body.str("tagId") ?: return json(400, """{"error":"No tag"}""")
        val rows = tables.rows("gmail_thread_tags")
        for (thread in asked.map { byRow[it] ?: it }) {
            rows.removeAll { it.str("thread_id") == thread && it.str("tag_id") == tag }
            if (method == "POST") tables.insert("gmail_thread_tags", mapOf("thread_id" to JsonPrimitive(thread), "tag_id" to JsonPrimitive(tag)))
        }
        return json(200, """{"success":true}""")
    }

    /** A conversation's read state (`conversationId`, `is_read`) or the status (`conversationIds`, `statusId`) on its feed row. */
    private fun markConversations(path: String, body: JsonObject): MockResponse {
        val key = "api.example/api/inbox/feed"
        val read = path.endsWith("mark-read")
        val ids = if (read) setOfNotNull(body.str("conversationId"))
            else (body["conversationIds"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.toSet()
        val field = if (read) "is_read" to (body["is_read"] ?: JsonPrimitive(true)) else "status_id" to (body["statusId"] ?: JsonNull)
        if (store[key] is JsonObject) setList(key, "conversations", list(key, "conversations")
            .map { if (it.str("id") in ids || it.str("conversation_ref") in ids) JsonObject(it + field +
                // A conversation read has no unread messages left.
                (if (read && body.str("is_read") != "false") mapOf("unread_count" to JsonPrimitive(0)) else emptyMap())) else it })
        return json(200, """{"success":true}""")
    }

    /** A reply (`threadId`, `to`, `subject`, `content` as HTML) becomes the newest message of its thread, and the
     *  thread's row in the mailbox and the feed shows it; a new email's thread names the person on record it went to
     *  (its `contact`, by their email); nothing is mailed. A [draft] is a new email's thread under DRAFT, its id the `draftId`,
     *  its message the caller's own to the person (`is_sent`), as a sent one's is. */
    private fun sendMail(request: RecordedRequest, body: JsonObject, draft: Boolean = false): MockResponse {
        val threadId = body.str("threadId") ?: UUID.randomUUID().toString()
        val now = Instant.now().toString()
        val text = body.str("content").orEmpty().replace(Regex("<br\\s*/?>|</p>"), "\n").replace(Regex("<[^>]+>"), "").trim()
        val user = auth.userId(request)
        val me = tables.rows("profiles").firstOrNull { it.str("id") == user }
        val message = buildJsonObject {
            put("id", UUID.randomUUID().toString()); put("thread_id", threadId)
            put("subject", body.str("subject")); put("from_name", me?.str("full_name") ?: me?.str("name")); put("from_email", me?.str("email"))
            put("to_emails", JsonArray((body["to"] as? JsonArray).orEmpty().map { buildJsonObject { put("email", it) } }))
            put("body_text", text); put("body_html", body.str("content")); put("snippet", text.take(200))
            put("is_sent", true); put("internal_date", now); put("sent_at", now)
        }
        val threadKey = "api.example/api/gmail/threads/$threadId"
        if (store[threadKey] is JsonObject) setList(threadKey, "messages", list(threadKey, "messages") + message)
        else if (body.str("threadId") == null) {
            // A new email starts its own thread, filed under SENT, with the person on record it went to.
            val to = (body["to"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it)?.lowercase() }
            val person = synchronized(tables) { tables.rows("contacts").firstOrNull { it.str("email")?.lowercase() in to } }
            store[threadKey] = buildJsonObject {
                put("thread", buildJsonObject { put("thread_id", threadId); put("subject", body.str("subject")) })
                put("messages", JsonArray(listOf(message)))
            }
            setList("api.example/api/gmail/threads", "threads", listOf(buildJsonObject {
                put("id", threadId); put("thread_id", threadId); put("subject", body.str("subject")); put("labels", JsonArray(listOf(JsonPrimitive(if (draft) "DRAFT" else "SENT"))))
                put("is_read", true); put("unread", false); put("message_count", 1)
                put("participants", JsonArray((body["to"] as? JsonArray).orEmpty().map { buildJsonObject { put("email", it) } }))
                person?.let { p -> put("contact_id", p["id"]!!); put("contact", JsonObject(p.filterKeys { it == "id" || it == "name" || it == "image_url" })) }
            }) + list("api.example/api/gmail/threads", "threads"))
        }
        fun touch(o: JsonObject) = JsonObject(o + mapOf("snippet" to JsonPrimitive(text.take(200)), "last_message_at" to JsonPrimitive(now),
            "last_message_from_email" to (message["from_email"] ?: JsonNull), "last_message_from_name" to (message["from_name"] ?: JsonNull),
            "last_sender_is_outbound" to JsonPrimitive(true)))
        if (store["api.example/api/gmail/threads"] is JsonObject) setList("api.example/api/gmail/threads", "threads",
            list("api.example/api/gmail/threads", "threads").map { if (it.str("id") == threadId) touch(it) else it })
        if (store["api.example/api/inbox/feed"] is JsonObject) setList("api.example/api/inbox/feed", "conversations",
            list("api.example/api/inbox/feed", "conversations").map { if (it.str("conversation_ref") == threadId) touch(it) else it })
        return json(200, buildJsonObject { put("success", true); put("messageId", message["id"]!!); put("threadId", threadId); if (draft) put("draftId", threadId) }.toString())
    }

    /** A folder made by `name`, added to the mailbox's labels. */
    private fun createLabel(body: JsonObject): MockResponse {
        val key = "api.example/api/gmail/labels"
        val name = body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) return json(400, """{"error":"A folder needs a name"}""")
        val labels = list(key, "labels")
        val label = buildJsonObject { put("id", "Label_${UUID.randomUUID().toString().take(8)}"); put("name", name); put("type", "user") }
        setList(key, "labels", labels + label)
        return json(200, buildJsonObject { put("label", label) }.toString())
    }

    /** The workspace's statuses (list, create, rename or recolor, delete, reorder) and a status set on mail threads. */
    private fun statuses(method: String, rest: String, body: JsonObject): MockResponse? {
        val key = "api.example/api/gmail/statuses"
        if ((store[key] as? JsonObject)?.containsKey("_status") == true) return null
        val all = list(key, "statuses")
        return when {
            rest.isEmpty() && method == "GET" -> json(200, buildJsonObject { put("statuses", JsonArray(all)) }.toString())
            rest.isEmpty() && method == "POST" -> {
                val status = buildJsonObject {
                    put("id", UUID.randomUUID().toString()); put("name", body.str("name").orEmpty()); put("color", body.str("color") ?: "gray")
                }
                setList(key, "statuses", all + status)
                json(200, buildJsonObject { put("status", status) }.toString())
            }
            rest == "reorder" && method == "POST" -> {
                val ids = (body["ids"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }
                setList(key, "statuses", ids.mapNotNull { id -> all.firstOrNull { it.str("id") == id } } + all.filter { it.str("id") !in ids })
                json(200, """{"ok":true}""")
            }
            rest == "threads" && method == "POST" -> {
                val ids = (body["threadIds"] as? JsonArray).orEmpty().mapNotNull { Tables.text(it) }.toSet()
                val status = body["statusId"] ?: JsonNull
                setList("api.example/api/gmail/threads", "threads", list("api.example/api/gmail/threads", "threads")
                    .map { if (it.str("id") in ids) JsonObject(it + ("status_id" to status)) else it })
                setList("api.example/api/inbox/feed", "conversations", list("api.example/api/inbox/feed", "conversations")
                    .map { if (it.str("conversation_ref") in ids) JsonObject(it + ("status_id" to status)) else it })
                json(200, """{"ok":true}""")
            }
            !rest.contains('/') && all.any { it.str("id") == rest } && (method == "PATCH" || method == "DELETE") -> {
                setList(key, "statuses", if (method == "DELETE") all.filter { it.str("id") != rest }
                    else all.map { if (it.str("id") == rest) JsonObject(it + body.filterKeys { k -> k == "name" || k == "color" }) else it })
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    /** The saved mail views: listed, saved by `name` with their `filters`, deleted by `id`. */
    private fun views(method: String, url: HttpUrl, body: JsonObject): MockResponse? {
        val key = "api.example/api/gmail/views"
        val all = list(key, "views")
        return when (method) {
            "GET" -> json(200, buildJsonObject { put("views", JsonArray(all)) }.toString())
            "POST" -> {
                val view = JsonObject(body + ("id" to JsonPrimitive(UUID.randomUUID().toString())) + ("created_at" to JsonPrimitive(Instant.now().toString())))
                setList(key, "views", all + view)
                json(200, buildJsonObject { put("view", view) }.toString())
            }
            "DELETE" -> { setList(key, "views", all.filter { it.str("id") != url.queryParameter("id") }); json(200, """{"ok":true}""") }
            else -> null
        }
    }

    /** A conversation's follow-up: read by `channel` and `conversation_ref`, armed (one per conversation), removed by `id`. */
    private fun followUps(method: String, url: HttpUrl, body: JsonObject): MockResponse? {
        val key = "api.example/api/follow-ups"
        val all = list(key, "follow_ups")
        return when (method) {
            "GET" -> json(200, buildJsonObject {
                put("follow_up", all.firstOrNull {
                    it.str("channel") == url.queryParameter("channel") && it.str("conversation_ref") == url.queryParameter("conversation_ref")
                } ?: JsonNull)
            }.toString())
            "POST" -> {
                val item = JsonObject(body + ("id" to JsonPrimitive(UUID.randomUUID().toString())) + ("created_at" to JsonPrimitive(Instant.now().toString())))
                setList(key, "follow_ups", all.filterNot { it.str("channel") == item.str("channel") && it.str("conversation_ref") == item.str("conversation_ref") } + item)
                json(200, buildJsonObject { put("follow_up", item) }.toString())
            }
            "DELETE" -> {
                setList(key, "follow_ups", all.filter { it.str("id") != url.queryParameter("id") })
                json(200, """{"ok":true}""")
            }
            else -> null
        }
    }

    /** The workspace's LinkedIn accounts allowed to sync messages, as `linkedin_sync_accounts` rows: a register adds the
     *  caller's account (`mailboxUrn`, `label`, `vanity`) once, a DELETE takes the row named by `id` away; each answers
     *  them as {accounts} with how many conversations the caller has synced there. */
    private fun syncAccounts(request: RecordedRequest, method: String, body: JsonObject): MockResponse {
        val user = auth.userId(request)
        val ws = tables.rows("workspace_members").firstOrNull { user != null && it.str("user_id") == user }?.str("workspace_id")
        val rows = tables.rows("linkedin_sync_accounts")
        if (method == "POST" && rows.none { it.str("workspace_id") == ws && it.str("mailbox_urn") == body.str("mailboxUrn") })
            tables.insert("linkedin_sync_accounts", mapOf("workspace_id" to JsonPrimitive(ws), "mailbox_urn" to (body["mailboxUrn"] ?: JsonNull),
                "label" to (body["label"] ?: JsonNull), "vanity" to (body["vanity"] ?: JsonNull), "added_by" to JsonPrimitive(user)))
        if (method == "DELETE") rows.removeIf { it.str("workspace_id") == ws && it.str("id") == body.str("id") }
        val accounts = rows.filter { it.str("workspace_id") == ws }.map { buildJsonObject {
            put("id", it.str("id")); put("mailboxUrn", it.str("mailbox_urn")); put("label", it.str("label")); put("vanity", it.str("vanity"))
        } }
        val synced = tables.rows("linkedin_conversations").count { it.str("workspace_id") == ws && it.str("synced_by") == user }
        return json(200, buildJsonObject { put("accounts", JsonArray(accounts)); put("conversations", synced) }.toString())
    }

    /** Each synced conversation (`conversationUrn`, the other `participantName`, `lastMessageText`, whether it was
     *  ours, `lastActivityAt` in epoch ms, `read`) becomes or updates its linkedin_conversations row (synced by the caller); a newest message
     *  not yet held becomes a linkedin_messages row, and the conversation's feed row shows it. Those answer as `stale`. */
    private fun syncLinkedIn(request: RecordedRequest, body: JsonObject): MockResponse {
        // The call itself is kept at its path, as the resource store keeps what it is sent.
        val calls = "api.example/api/linkedin/messaging/sync-conversations"
        store[calls] = JsonArray((store[calls] as? JsonArray).orEmpty() + JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()),
            "created_at" to JsonPrimitive(Instant.now().toString())) + body))
        val stale = mutableListOf<JsonObject>()
        for (c in (body["conversations"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }) {
            val urn = c.str("conversationUrn") ?: continue
            val thread = threadOf(urn)
            val row = tables.rows("linkedin_conversations").firstOrNull { it.str("linkedin_conversation_id") == thread }
                ?: tables.insert("linkedin_conversations", mapOf("linkedin_conversation_id" to JsonPrimitive(thread),
                    "participant_linkedin_urn" to ((c["participantUrns"] as? JsonArray)?.firstOrNull() ?: JsonNull),
                    "synced_by" to (auth.userId(request)?.let(::JsonPrimitive) ?: JsonNull), "workspace_id" to (body["workspaceId"] ?: JsonNull),
                    "is_group" to JsonPrimitive(((c["participantUrns"] as? JsonArray)?.size ?: 0) > 1)))
            val id = row.str("id")!!
            val text = c.str("lastMessageText") ?: continue
            val at = c.str("lastActivityAt")?.toDoubleOrNull()?.let { Instant.ofEpochMilli(it.toLong()).toString() } ?: Instant.now().toString()
            val outbound = c.str("lastMessageIsOutbound") == "true"
            val held = tables.rows("linkedin_messages").filter { it.str("conversation_id") == id }
            if (held.any { it.str("content") == text }) continue
            tables.insert("linkedin_messages", mapOf("conversation_id" to JsonPrimitive(id), "content" to JsonPrimitive(text),
                "sender_name" to (if (outbound) JsonPrimitive("You") else c["participantName"] ?: JsonNull),
                "is_outbound" to JsonPrimitive(outbound), "sent_at" to JsonPrimitive(at)))
            stale += buildJsonObject { put("conversationUrn", urn); put("since", held.maxOfOrNull { it.str("sent_at").orEmpty() }) }
            val key = "api.example/api/inbox/feed"
            val feed = list(key, "conversations")
            val fields = mapOf("snippet" to JsonPrimitive(text), "last_message_at" to JsonPrimitive(at), "last_sender_is_outbound" to JsonPrimitive(outbound),
                "is_read" to JsonPrimitive(c.str("read") != "false"))
            setList(key, "conversations", if (feed.any { it.str("conversation_ref") == id })
                feed.map { if (it.str("conversation_ref") == id) JsonObject(it + fields) else it }
            else listOf(JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "channel" to JsonPrimitive("linkedin"),
                "conversation_ref" to JsonPrimitive(id), "contact_id" to (row["contact_id"] ?: JsonNull),
                "contact_name" to (c["participantName"] ?: JsonNull)) + fields)) + feed)
        }
        // The workspace's devices hear of the new messages, as the backend tells them on its live bus.
        body.str("workspaceId")?.takeIf { stale.isNotEmpty() }?.let { ws ->
            realtime.broadcast("realtime:ws:$ws", "data", buildJsonObject { put("scope", "inbox"); put("entity", "linkedin") })
        }
        return json(200, buildJsonObject { put("success", true); put("stale", JsonArray(stale)) }.toString())
    }
    /** The thread's own id ("2-...") closes its urn, "urn:li:msg_conversation:(<mailbox>,<thread>)". */
    private fun threadOf(urn: String) = Regex(",([^,)]+)\\)$").find(urn)?.groupValues?.get(1) ?: urn

    /** A thread's message pages as LinkedIn gave them (`pages`, each `data.<query>.elements`): each message not yet held
     *  becomes a linkedin_messages row of the thread's linkedin_conversations row, ours when the mailbox sent it. */
    private fun syncLinkedInMessages(body: JsonObject): MockResponse {
        val urn = body.str("conversationUrn").orEmpty()
        val thread = threadOf(urn)
        val id = tables.rows("linkedin_conversations").firstOrNull { it.str("linkedin_conversation_id") == thread }?.str("id")
            ?: return json(404, """{"error":"Not found"}""")
        val held = tables.rows("linkedin_messages").filter { it.str("conversation_id") == id }
        var persisted = 0
        for (page in (body["pages"] as? JsonArray).orEmpty()) {
            val query = ((page as? JsonObject)?.get("data") as? JsonObject)?.values?.firstOrNull() as? JsonObject
            for (m in (query?.get("elements") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }) {
                val text = (m["body"] as? JsonObject)?.str("text") ?: continue
                val at = m.str("deliveredAt")?.toLongOrNull()?.let { Instant.ofEpochMilli(it).toString() } ?: continue
                if (held.any { it.str("content") == text && it.str("sent_at") == at }) continue
                val sender = m["sender"] as? JsonObject
                val outbound = sender?.str("hostIdentityUrn") == body.str("mailboxUrn")
                val member = ((sender?.get("participantType") as? JsonObject)?.get("member") as? JsonObject)
                val name = listOf("firstName", "lastName").mapNotNull { (member?.get(it) as? JsonObject)?.str("text")?.ifEmpty { null } }.joinToString(" ")
                tables.insert("linkedin_messages", mapOf("conversation_id" to JsonPrimitive(id), "content" to JsonPrimitive(text),
                    "sender_name" to JsonPrimitive(if (outbound) "You" else name), "is_outbound" to JsonPrimitive(outbound), "sent_at" to JsonPrimitive(at)))
                persisted++
            }
        }
        return json(200, buildJsonObject { put("persisted", persisted); put("needMore", false) }.toString())
    }

    /** Each participant's profile as the phone resolved it (`urn`, `name`, `headline`, `profilePictureUrl`, `linkedinUrl`)
     *  written onto the workspace's linkedin_conversations rows with that participant; answers how many rows changed. */
    private fun enrichParticipants(body: JsonObject): MockResponse {
        val rows = tables.rows("linkedin_conversations")
        var updated = 0
        for (p in (body["participants"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }) {
            val fields = listOf("participant_name" to "name", "participant_headline" to "headline", "participant_picture_url" to "profilePictureUrl",
                "participant_linkedin_url" to "linkedinUrl").mapNotNull { (column, key) -> p[key]?.takeIf { it !is JsonNull }?.let { column to it } }.toMap()
            for (i in rows.indices) if (rows[i].str("participant_linkedin_urn") == p.str("urn") && rows[i].str("workspace_id") == body.str("workspaceId")) {
                rows[i] = JsonObject(rows[i] + fields); updated++
            }
        }
        return json(200, buildJsonObject { put("conversationsUpdated", updated) }.toString())
    }
}
