/*
 * Builds the inbox's network requests and turns their JSON into InboxConversation, InboxThread and
 * InboxMessage values for every channel. Feed calls decode conversation rows and then enrich them
 * from database tables: attachTags fills tags on email rows, and attachStars fills stars on the
 * other channels. thread() picks a loader by channel and returns the messages, a reply path and a
 * string context map. send() reads that same context (thread and account ids, phone number,
 * LinkedIn or X ids, parent comment), so a thread has to be loaded before it can be answered. The
 * only mutable state is the per-user mailbox cache.
 */
package company.thetool.everything.features.inbox

import android.net.Uri

import company.thetool.everything.api.Api
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Dates
import company.thetool.everything.data.Db
import company.thetool.everything.data.GmailLabel
import company.thetool.everything.data.GmailLabelsResponse
import company.thetool.everything.data.GmailMessage
import company.thetool.everything.data.arr
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.str
import company.thetool.everything.data.int_
import company.thetool.everything.data.bool
import company.thetool.everything.data.double_
import company.thetool.everything.data.oneOrFirst
import company.thetool.everything.data.htmlEntityDecoded
import company.thetool.everything.features.social.RedditPhone
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

import org.json.JSONArray

import java.time.Instant
import java.util.UUID

/**
 * Network calls and data mapping for the inbox: feeds, thread loading, row actions and sending
 * across every channel.
 */
object InboxService {

    /**
     * Sent as the limit on the feed, email, people and companies requests; nothing here compares a
     * page's size to it.
     */
    const val PAGE_SIZE = 50

    /** One page of the feed, plus the total when the server reports one. */
    data class FeedPage(val conversations: List<InboxConversation>, val total: Int?)

    /**
     * Lowercased signed-in user id, or null when no one is signed in; attachStars filters star
     * rows by this value and skips its lookup when it is null.
     */
    private val me: String? get() = AppSession.userId?.lowercase()

    /**
     * Percent-encodes one query component with Android's Uri.encode; it is used for search text,
     * every email filter name and value, and the comment-feed ids.
     */
    private fun enc(s: String) = Uri.encode(s)
    /**
     * Decodes each element on its own and drops the ones that fail, so one malformed row does not
     * cost the whole page; a null array gives an empty list.
     */
    private inline fun <reified T> JsonArray?.decodeAll(): List<T> =
        this?.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement<T>(it) }.getOrNull() }.orEmpty()

    // ---- feeds --------------------------------------------------------------------------------

    // A 503 on the first request is retried once after a short delay.

    suspend fun feed(
        page: Int,
        channel: String?,
        includeUnlinked: Boolean,
        awaiting: InboxAwaiting?,
        target: InboxTarget?,
    ): FeedPage {
        // Example: page 2 with channel "sms" and no other filters builds
        // /api/inbox/feed?page=2&limit=50&skip_count=1&channel=sms.
        var path = "/api/inbox/feed?page=" + page + "&limit=" + PAGE_SIZE
        // Pages after the first add skip_count=1; their total is discarded below in any case.
        if (page > 0) path += "&skip_count=1"
        if (channel != null) path += "&channel=" + channel
        if (includeUnlinked) path += "&include_unlinked=1"
        if (awaiting != null) path += "&awaiting=" + awaiting.raw
        if (target != null) path += "&target=" + target.raw
        // The wait before the retry is 1500 ms. Any status other than 503, and any failure of the
        // retry itself, reaches the caller unchanged.
        val root = try {
            Api.getJson(path, true)
        } catch (e: Api.Failure) {
            if (e.status != 503) throw e
            delay(1500)
            Api.getJson(path, true)
        }
        // Enrichment runs in a fixed order, tags on email rows and then stars on the other rows,
        // and each step returns the list unchanged if its query fails.
        val conversations = root.arr("conversations")
            .decodeAll<InboxConversation>().attachTags().attachStars()
        // Only page 0 reports a total; later pages always carry null, even when the server sent
        // one.
        return FeedPage(conversations, if (page == 0) root.int_("total") else null)
    }

    /** The email-only feed with its own filters. */
    suspend fun emailThreads(f: EmailFilters, page: Int, onlyLinked: Boolean): FeedPage {
        // Scope, label, limit and page are always sent; each optional filter below is added only
        // when it differs from its default.
        val params = mutableListOf("scope" to f.scope, "label" to f.label, "limit" to "$PAGE_SIZE", "page" to "$page")
        if (f.unread) params += "unread" to "true"
        // The default direction "all" is never sent.
        if (f.direction != "all") params += "direction" to f.direction
        // When onlyLinked is false the request adds record_scope=all.
        if (!onlyLinked) params += "record_scope" to "all"
        f.accountId?.let { params += "account_id" to it }
        // A search of only whitespace is dropped; otherwise the trimmed text is sent.
        f.search.trim().takeIf { it.isNotEmpty() }?.let { params += "search" to it }
        // The record filter supplies its own parameter name, so one pair covers whichever kind of
        // record it holds.
        f.record?.let { params += it.param to it.id }
        // Names and values are both encoded; for example, a search for "a&b" is sent as
        // search=a%26b.
        val query = params.joinToString("&") { "${enc(it.first)}=${enc(it.second)}" }
        val root = Api.getJson("/api/gmail/threads?$query", true)
        // The user's mailbox addresses, lowercased, let mapThread decide whether the thread's last
        // message was sent by the user.
        val own = ownMailboxes().map { it.second.lowercase() }.toSet()
        // Threads are mapped by hand from raw JSON rather than decoded, and only tags are
        // attached; email stars come from each thread's own is_starred field.
        val conversations = root.arr("threads").objects()
            .map { mapThread(it, own) }
            .attachTags()
        // The total falls back from thread_count to total and then to the number of threads on
        // this page.
        val total = root.int_("thread_count") ?: root.int_("total") ?: conversations.size
        return FeedPage(conversations, if (page == 0) total else null)
    }

    /**
     * Maps one raw mail-thread object to an InboxConversation, working out the row's latest-sender
     * label and its person and company chips from the user's own addresses.
     */
    fun mapThread(t: JsonObject, own: Set<String>): InboxConversation {
        // Contact and company ids come from the nested `contact`/`company` objects first, then
        // from the flat `contact_id`/`company_id` columns.
        val ownDomains = own.mapNotNull { it.substringAfter('@', "").takeIf(String::isNotEmpty) }.toSet()
        val contact = t.obj("contact")
        val company = t.obj("company")
        val id = t.str("id").orEmpty()
        // A missing count is treated as one message, which also hides the latest-sender label.
        val messageCount = t.int_("message_count") ?: 1
        val lastFrom = t.str("last_message_from_email")
        // The last message counts as sent by the user only when its lowercased sender address is
        // one of the user's mailboxes; a missing sender counts as received.
        val sentByYou = lastFrom != null && lastFrom.lowercase() in own
        val lastFromName = t.str("last_message_from_name")
        val senderName = if (sentByYou) {
            // Prefers a participant outside both the user's addresses and the user's domains, so a
            // colleague on the same domain is skipped; failing that, any participant who is not
            // one of the user's own addresses is taken.
            val recipient = t.arr("participants").objects()
                .firstOrNull { p ->
                    val email = p.str("email") ?: return@firstOrNull false
                    val l = email.lowercase()
                    // When no own domain is known, only the exact-address test applies.
                    l !in own && !(ownDomains.isNotEmpty() && l.substringAfter('@', "") in ownDomains)
                }
                ?: t.arr("participants").objects()
                    .firstOrNull { p -> p.str("email")?.lowercase()?.let { it !in own } == true }
            // Takes the first word of the participant's name, or the part of the address before @
            // when the name is missing or its first word is empty.
            val first = recipient?.str("name")?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() }
                ?: recipient?.str("email")?.substringBefore('@')
            if (first != null) "You, $first" else "You"
        } else {
            // For received threads the label is the sender's first name, or the part of their
            // address before @.
            lastFromName?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() }
                ?: lastFrom?.substringBefore('@')
        }
        // Contacts without an id get no chip; the label falls back from name to email to
        // "Unknown".
        fun chipPerson(o: JsonObject): InboxChipPerson? {
            val theId = o.str("id") ?: return null
            val name = o.str("name") ?: o.str("email") ?: "Unknown"
            return InboxChipPerson(theId, name, o.str("image_url"))
        }
        // Companies without an id get no chip; the label falls back from name to domain to
        // "Unknown".
        fun chipCompany(o: JsonObject): InboxChipCompany? {
            val theId = o.str("id") ?: return null
            val name = o.str("name") ?: o.str("domain") ?: "Unknown"
            return InboxChipCompany(theId, name, o.str("domain"), o.str("logo_url"))
        }
        // When the all_contacts array is present it replaces the single contact, so an empty array
        // gives no chips even if contact is set; companies follow the same rule.
        val persons = (t.arr("all_contacts")?.objects() ?: listOfNotNull(contact)).mapNotNull(::chipPerson)
        val companies = (t.arr("all_companies")?.objects() ?: listOfNotNull(company)).mapNotNull(::chipCompany)
        // Every row built here has channel "email" and provider "gmail", and its thread id is also
        // used as the conversation ref.
        return InboxConversation(
            id = id,
            channelRaw = "email",
            contactId = contact?.str("id") ?: t.str("contact_id"),
            companyId = company?.str("id") ?: t.str("company_id"),
            contactName = contact?.str("name") ?: lastFromName ?: lastFrom,
            contactImageUrl = contact?.str("image_url"),
            companyName = company?.str("name"),
            companyLogoUrl = company?.str("logo_url"),
            companyDomain = company?.str("domain"),
            snippet = t.str("snippet"),
            isRead = t.bool("is_read") ?: true,
            lastMessageAt = t.str("last_message_at"),
            conversationRefRaw = id,
            statusId = t.str("status_id"),
            isStarred = t.bool("is_starred"),
            emailProvider = "gmail",
            subject = t.str("subject") ?: "(No subject)",
            senderLogoUrl = t.str("sender_logo_url"),
            gmailAccountId = t.str("gmail_account_id"),
            messageCount = messageCount,
            // The latest sender is only shown for threads with more than one message.
            latestSenderName = if (messageCount > 1) senderName else null,
            people = persons,
            companies = companies,
        )
    }

    /** A mail thread by its id, as the mailbox's list shows it (its counterpart, person and company). */
    suspend fun mailThread(id: String): InboxConversation? =
        Api.getJson("/api/gmail/threads/$id", true).obj("thread")
            ?.let { mapThread(JsonObject(it + ("id" to JsonPrimitive(id))), ownMailboxes().map { m -> m.second.lowercase() }.toSet()) }

    /** The signed-in user's mailboxes as (id, email) pairs, cached per user. */
    private var mailboxCache: Pair<String, List<Pair<String, String>>>? = null

    /**
     * Returns the cached list when it belongs to the current user, and queries again when the user
     * has changed. With no signed-in user, or when the query fails, the result is an empty list
     * and the cache is left alone, so the next call queries again.
     */
    suspend fun ownMailboxes(): List<Pair<String, String>> {
        val user = AppSession.userId ?: return emptyList()
        mailboxCache?.takeIf { it.first == user }?.let { return it.second }
        val rows = runCatching {
            Db.from("gmail_accounts").select("id, email").eq("user_id", user).execute().json
        }.getOrNull() ?: return emptyList()
        // Rows without an id are skipped; a missing address is shown as "Mailbox".
        val mailboxes = (rows as? JsonArray)?.objects()?.mapNotNull { o ->
            val id = o.str("id") ?: return@mapNotNull null
            id to (o.str("email") ?: "Mailbox")
        }.orEmpty()
        // A successful result is cached even when it is empty.
        mailboxCache = user to mailboxes
        return mailboxes
    }

    // ---- entity merge --------------------------------------------------------------------------

    /** Conversations linked to one person or company, across channels. */
    suspend fun entityConversations(contactId: String? = null, companyId: String? = null): List<InboxConversation> {
        // When both ids are given, contactId is used and companyId is ignored.
        val path = "/api/inbox/entity-conversations?" +
            when {
                contactId != null -> "contact_id=$contactId"
                companyId != null -> "company_id=$companyId"
                else -> ""
            }
        val root = Api.getJson(path, true)
        // Uses the same decoding and enrichment as the main feed, with no paging.
        val conversations = root.arr("conversations")
            .decodeAll<InboxConversation>().attachTags().attachStars()
        return conversations
    }

    // ---- people, companies, statuses and tags ---------------------------------------------------

    suspend fun people(page: Int, search: String?): Pair<List<InboxPerson>, Int> {
        // A blank search is not sent, and the count falls back to the size of this page when the
        // server sends no total.
        var path = "/api/inbox/people?page=$page&limit=$PAGE_SIZE"
        if (!search.isNullOrBlank()) path += "&search=" + enc(search)
        val root = Api.getJson(path, true)
        val people = root.arr("contacts").decodeAll<InboxPerson>()
        return people to (root.int_("total") ?: people.size)
    }

    /**
     * Uses the same paging, search and count rules as people(), against the companies endpoint.
     */
    suspend fun companies(page: Int, search: String?): Pair<List<InboxCompany>, Int> {
        var path = "/api/inbox/companies?page=$page&limit=$PAGE_SIZE"
        if (!search.isNullOrBlank()) path += "&search=" + enc(search)
        val root = Api.getJson(path, true)
        val companies = root.arr("companies").decodeAll<InboxCompany>()
        return companies to (root.int_("total") ?: companies.size)
    }

    /**
     * Status rows that fail to decode are dropped.
     */
    suspend fun statuses(): List<InboxStatus> =
        Api.getJson("/api/gmail/statuses", true).arr("statuses").decodeAll()

    suspend fun tags(): List<InboxTag> = Api.getJson("/api/tags", true).arr("tags").decodeAll()

    /**
     * Returns null when the response has no tag object or the object does not decode; errors
     * raised by postJson are not caught here.
     */
    suspend fun createTag(name: String, color: String): InboxTag? {
        val obj = Api.postJson("/api/tags", mapOf("name" to name, "color" to color)).obj("tag") ?: return null
        return runCatching { AppJson.json.decodeFromJsonElement<InboxTag>(obj) }.getOrNull()
    }

    /** Tags any number of threads in one call. */
    suspend fun applyTag(threadRefs: List<String>, tagId: String) {
        // The id list is posted as given; an empty list is not filtered out here.
        Api.postJson("/api/gmail/tags/threads", mapOf("threadIds" to threadRefs, "tagId" to tagId))
    }

    /** Tags for email rows come from the thread-tags table and are attached here. */
    private suspend fun List<InboxConversation>.attachTags(): List<InboxConversation> {
        // Only email rows get tags here, looked up by their conversation ref, which is the mail
        // thread id.
        val refs = filter { it.channel == InboxChannel.Email }.map { it.conversationRef }
        // Without email rows the query is skipped entirely.
        if (refs.isEmpty()) return this
        // A failed query leaves the list unchanged, so rows keep whatever tags they were decoded
        // with.
        val rows = runCatching {
            Db.from("gmail_thread_tags")
                .select("thread_id, tag:tags(id, name, color)")
                .`in`("thread_id", refs)
                .execute().json
        }.getOrNull() ?: return this
        // Groups tags by thread id; one thread can collect several tags, and rows that lack a
        // thread id, a joined tag or a tag id are skipped.
        val byThread = mutableMapOf<String, MutableList<InboxTag>>()
        (rows as? JsonArray).objects().forEach { row ->
            val threadId = row.str("thread_id") ?: return@forEach
            val tag = row["tag"].oneOrFirst() ?: return@forEach
            val tagId = tag.str("id") ?: return@forEach
            byThread.getOrPut(threadId) { mutableListOf() } +=
                InboxTag(tagId, tag.str("name").orEmpty(), tag.str("color").orEmpty())
        }
        // Every email row's tag list is replaced, so a thread with no tag rows ends up with an
        // empty list; rows on other channels keep their tags.
        return map { c ->
            if (c.channel != InboxChannel.Email) c
            else c.copy(tags = byThread[c.conversationRef].orEmpty())
        }
    }

    /** Only the non-email channels read their star from this table. */
    private suspend fun List<InboxConversation>.attachStars(): List<InboxConversation> {
        // Refs go into a set, so a ref shared by several rows is queried only once.
        val refs = filter { it.channel != InboxChannel.Email }.map { it.conversationRef }.toSet()
        val user = me
        // There is nothing to look up without non-email rows or a signed-in user.
        if (refs.isEmpty() || user == null) return this
        val rows = runCatching {
            Db.from("conversation_stars").select("channel, conversation_ref")
                .eq("user_id", user).`in`("conversation_ref", refs.toList())
                .execute().json
        }.getOrNull() ?: return this
        // Keys combine channel and ref, for example "sms:42", so the same ref on two channels is
        // starred separately.
        val starred = (rows as? JsonArray).objects().map { "${it.str("channel")}:${it.str("conversation_ref")}" }.toSet()
        // Non-email rows with no matching star row are set to false, overriding any decoded value;
        // email rows keep theirs.
        return map { c ->
            if (c.channel == InboxChannel.Email) c
            else c.copy(isStarred = "${c.channelRaw}:${c.conversationRef}" in starred)
        }
    }

    // ---- shared actions --------------------------------------------------------------------------

    /** Email writes go to the API of the provider that owns the thread. */
    private fun mailBase(c: InboxConversation) =
        if (c.emailProvider == "outlook") "/api/outlook" else "/api/gmail"

    /**
     * Failures are swallowed on every path, so marking read never throws. Outlook threads use the
     * bulk action, Gmail threads a PATCH on the thread, and the other channels the shared
     * endpoint.
     */
    suspend fun markRead(c: InboxConversation) {
        when (c.channel) {
            InboxChannel.Email -> {
                runCatching {
                    when (c.emailProvider) {
                        "outlook" -> Api.postJson(
                            "/api/outlook/threads/bulk",
                            mapOf("threadIds" to listOf(c.conversationRef), "action" to "mark_read"),
                        )
                        else -> Api.patchJson("/api/gmail/threads/${c.conversationRef}", mapOf("is_read" to true))
                    }
                }
            }
            // Chat and LinkedIn comment threads are not marked read.
            InboxChannel.Chat, InboxChannel.LinkedinComments -> return
            else -> runCatching {
                // The shared endpoint is keyed by actionChannel rather than the raw channel.
                Api.postJson(
                    "/api/inbox/mark-read",
                    mapOf("channel" to c.actionChannel, "conversationId" to c.conversationRef, "is_read" to true),
                )
            }
        }
        // With LinkedIn connected on the phone, the thread is also marked read on LinkedIn.
        if (c.channel == InboxChannel.Linkedin && LinkedInPhone.isConnected()) {
            // Only LinkedIn threads with a phone session get here. The inbox row id is turned into
            // LinkedIn's own conversation id, and a missing row or a failed query ends the call
            // quietly.
            val lcid = runCatching {
                Db.from("linkedin_conversations")
                    .select("linkedin_conversation_id")
                    .eq("id", c.conversationRef)
                    .single()
                    .execute().json
            }.getOrNull()?.str("linkedin_conversation_id") ?: return
            // The remote mark-read uses LinkedIn's conversation id, not the inbox row id.
            InboxLinkedIn.markConversationRead(lcid)
        }
    }

    /**
     * Unlike markRead, failures here reach the caller, and both mail providers use the bulk
     * endpoint with one thread id.
     */
    suspend fun markUnread(c: InboxConversation) {
        if (c.channel == InboxChannel.Email) {
            Api.postJson(mailBase(c) + "/threads/bulk", mapOf("threadIds" to listOf(c.conversationRef), "action" to "mark_unread"))
            return
        }
        Api.postJson("/api/inbox/mark-read", mapOf("channel" to c.actionChannel, "conversationId" to c.conversationRef, "is_read" to false))
    }

    /**
     * Email threads use the mail bulk action chosen by provider; other channels use the shared
     * star endpoint with the actionChannel.
     */
    suspend fun setStarred(c: InboxConversation, starred: Boolean) {
        if (c.channel == InboxChannel.Email) {
            Api.postJson(mailBase(c) + "/threads/bulk", mapOf("threadIds" to listOf(c.conversationRef), "action" to if (starred) "star" else "unstar"))
            return
        }
        Api.postJson("/api/inbox/star", mapOf("conversationIds" to listOf(c.conversationRef), "channel" to c.actionChannel, "starred" to starred))
    }

    /**
     * Email statuses are posted to the Gmail statuses endpoint for every email row, whatever its
     * provider; statusId may be null and is passed through as it is.
     */
    suspend fun setStatus(c: InboxConversation, statusId: String?) {
        if (c.channel == InboxChannel.Email) {
            Api.postJson("/api/gmail/statuses/threads", mapOf("threadIds" to listOf(c.conversationRef), "statusId" to statusId))
            return
        }
        Api.postJson("/api/inbox/status", mapOf("conversationIds" to listOf(c.conversationRef), "channel" to c.actionChannel, "statusId" to statusId))
    }

    /**
     * Posts this one thread id to the provider's bulk endpoint with the archive action; trash and
     * moveToInbox differ only in the action they send.
     */
    suspend fun archive(c: InboxConversation) {
        Api.postJson(mailBase(c) + "/threads/bulk", mapOf("threadIds" to listOf(c.conversationRef), "action" to "archive"))
    }

    suspend fun trash(c: InboxConversation) {
        Api.postJson(mailBase(c) + "/threads/bulk", mapOf("threadIds" to listOf(c.conversationRef), "action" to "trash"))
    }

    suspend fun moveToInbox(c: InboxConversation) {
        Api.postJson(mailBase(c) + "/threads/bulk", mapOf("threadIds" to listOf(c.conversationRef), "action" to "move_to_inbox"))
    }

    // ---- labels ------------------------------------------------------------------------------------

    suspend fun moveToLabel(c: InboxConversation, labelId: String) {
        // Always uses the Gmail bulk endpoint, with the target label id added to the body.
        Api.postJson("/api/gmail/threads/bulk", mapOf("threadIds" to listOf(c.conversationRef), "action" to "move_to_label", "labelId" to labelId))
    }

    /**
     * Decodes the whole response at once, so unlike decodeAll, a decode failure throws instead of
     * dropping rows.
     */
    suspend fun labels(): List<GmailLabel> =
        AppJson.json.decodeFromJsonElement<GmailLabelsResponse>(Api.getJson("/api/gmail/labels")).labels

    /**
     * A response without a label object becomes Api.Failure with status 0, the status this file
     * uses for failures it raises itself.
     */
    suspend fun createLabel(name: String): GmailLabel {
        val obj = Api.postJson("/api/gmail/labels", mapOf("name" to name)).obj("label")
            ?: throw Api.Failure(0, "Couldn't create the folder")
        return AppJson.json.decodeFromJsonElement(obj)
    }

    // ---- thread loading ----------------------------------------------------------------------------

    private fun InboxConversation.firstName(): String? =
        contactName?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: displayName

    /**
     * Dispatches on channel. Each branch returns the messages, a reply path with a placeholder
     * (plus a disabledReason when the thread cannot be answered) and a context map that send()
     * reads later. The fast flag is only passed on to email.
     */
    suspend fun thread(c: InboxConversation, fast: Boolean = false): InboxThread {
        val firstName = c.firstName()
        // Only the WhatsApp branch uses the workspace id.
        val workspaceId = AppSession.workspaceId
        return when (c.channel) {
            InboxChannel.Email -> emailThread(c, firstName, fast)
            InboxChannel.LinkedinComments -> linkedInCommentThread(c)

            InboxChannel.Chat -> {
                // Website chat messages come straight from the chat endpoint, and no context is
                // set.
                val root = Api.getJson("/api/website-chat/conversations/${c.conversationRef}/messages", true)
                val messages = ChannelMessage.messages(root.arr("messages"))
                InboxThread(messages, reply = InboxReplyPath(placeholder = "Reply (also posts to Slack)..."))
            }

            InboxChannel.Whatsapp -> {
                // The WhatsApp request adds the workspace and contact ids only when they are
                // known.
                val body = buildMap {
                    put("conversationId", c.conversationRef)
                    workspaceId?.let { put("workspaceId", it) }
                    c.contactId?.let { put("contactId", it) }
                }
                val root = Api.postJson("/api/whatsapp/conversation", body)
                InboxThread(ChannelMessage.messages(root.arr("messages")), reply = InboxReplyPath(placeholder = "Message ${firstName}..."))
            }

            InboxChannel.Sms -> {
                // The messages come from the SMS endpoint, while the phone number is read from the
                // sms_conversations row.
                val root = Api.postJson("/api/sms/messages", mapOf("conversationId" to c.conversationRef))
                // Sending needs the conversation's phone number; without it replies are disabled.
                val phone = runCatching {
                    Db.from("sms_conversations").select("phone_number").eq("id", c.conversationRef).single().execute().json.str("phone_number")
                }.getOrNull()
                // Only SMS messages are re-sorted here, with SentAtComparator; the other channels
                // keep the order their source returned.
                val messages = ChannelMessage.messages(root.arr("messages")).sortedWith(SentAtComparator())
                phone?.let {
                    InboxThread(messages, reply = InboxReplyPath(placeholder = "Message ${firstName}..."), context = mapOf("phone" to it))
                } ?: InboxThread(
                    messages,
                    reply = InboxReplyPath(disabledReason = "This thread has no phone number to text.", placeholder = "Message ${firstName}..."),
                )
            }

            InboxChannel.Imessage, InboxChannel.Messages -> {
                // iMessage threads load at most 200 messages.
                val root = Api.getJson("/api/imessage/messages?conversationId=${c.conversationRef}&limit=200", true)
                // Group chats show "iMessage" in the placeholder instead of a person's name; a
                // null isGroup counts as a one-to-one chat.
                val who = if (c.isGroup == true) "iMessage" else firstName
                InboxThread(ChannelMessage.messages(root.arr("messages")), reply = InboxReplyPath(placeholder = "Message $who..."))
            }

            InboxChannel.Slack -> {
                val root = Api.postJson("/api/slack/messages", mapOf("conversationId" to c.conversationRef, "limit" to 50))
                // Non-primitive values in names and aliases become empty strings; both maps are
                // passed to SlackText.clean.
                val names = root.obj("names")?.mapValues { (it.value as? JsonPrimitive)?.content ?: "" } ?: emptyMap()
                val aliases = root.obj("aliases")?.mapValues { (it.value as? JsonPrimitive)?.content ?: "" } ?: emptyMap()
                // Message text is always cleaned, but outbound sender names are kept as they are.
                val messages = ChannelMessage.messages(root.arr("messages")).map { m ->
                    m.copy(
                        text = SlackText.clean(m.text, names, aliases),
                        senderName = if (m.isOutbound) m.senderName else m.senderName?.let { SlackText.clean(it, names, aliases) },
                    )
                }
                InboxThread(messages, reply = InboxReplyPath(placeholder = "Message ${c.displayName}..."))
            }

            InboxChannel.Linkedin -> {
                // Reads at most 50 rows ordered on sent_at, and the list is reversed when the
                // thread is built.
                val rows = Db.from("linkedin_messages").select("*")
                    .eq("conversation_id", c.conversationRef)
                    .order("sent_at", false)
                    .limit(50)
                    .execute().json
                // The thread holds the DB row id; the LinkedIn ids needed to send are resolved
                // here and carried in the context.
                val meta = runCatching {
                    Db.from("linkedin_conversations")
                        .select("linkedin_conversation_id, participant_linkedin_urn, peer_seen_at")
                        .eq("id", c.conversationRef)
                        .single()
                        .execute().json
                }.getOrNull()
                val context = buildMap {
                    meta?.str("linkedin_conversation_id")?.let { put("linkedinConversationId", it) }
                    meta?.str("participant_linkedin_urn")?.let { put("profileUrn", it) }
                    meta?.str("peer_seen_at")?.let { put("peerSeenAt", it) }
                }
                // Replying is disabled only when both LinkedIn ids are missing; send() can work
                // with either one.
                val cannotReply = if (context["linkedinConversationId"] == null && context["profileUrn"] == null) {
                    "This LinkedIn thread has no profile to send to yet."
                } else {
                    null
                }
                InboxThread(
                    messages = ChannelMessage.messages(rows).reversed(),
                    reply = InboxReplyPath(disabledReason = cannotReply, placeholder = "Message ${firstName}..."),
                    context = context,
                )
            }

            InboxChannel.X -> {
                // X threads read every row for the conversation, with no limit, ordered on
                // sent_at.
                val rows = Db.from("x_messages")
                    .select("id, text, is_outbound, sent_at, sender_screen_name, media, reactions, x_message_id")
                    .eq("conversation_id", c.conversationRef)
                    .order("sent_at", true)
                    .execute().json
                // Without the X conversation id the messages still load, but replying is disabled.
                val xConversationId = runCatching {
                    Db.from("x_conversations").select("x_conversation_id").eq("id", c.conversationRef).single().execute().json.str("x_conversation_id")
                }.getOrNull()
                // The placeholder falls back to "on X" when there is no contact name.
                val who = "Message ${c.contactName ?: "on X"}..."
                xConversationId?.let { id ->
                    InboxThread(ChannelMessage.messages(rows), reply = InboxReplyPath(placeholder = who), context = mapOf("xConversationId" to id))
                } ?: InboxThread(
                    ChannelMessage.messages(rows),
                    reply = InboxReplyPath(disabledReason = "This X thread has no conversation to send to yet.", placeholder = who),
                )
            }

            InboxChannel.Reddit -> {
                val rows = Db.from("reddit_messages")
                    .select("id, text, is_outbound, sent_at, author")
                    .eq("conversation_id", c.conversationRef)
                    .order("sent_at", true)
                    .execute().json
                // The contact name gets a u/ prefix, or the placeholder falls back to "on Reddit".
                InboxThread(ChannelMessage.messages(rows), reply = InboxReplyPath(placeholder = "Message ${c.contactName?.let { "u/$it" } ?: "on Reddit"}..."))
            }

            // Unknown channels show no messages, and replying is disabled.
            InboxChannel.Unknown -> InboxThread(emptyList(), reply = InboxReplyPath(disabledReason = "This channel can't be read on the phone.", placeholder = "Reply..."))
        }
    }

    /** A LinkedIn post and its comments, from the cached comment feed. */
    private suspend fun linkedInCommentThread(c: InboxConversation): InboxThread {
        // For comment threads the conversation ref is sent as the post urn.
        val urn = c.conversationRef
        // The comment feed is queried by contact, so an unlinked thread returns an empty thread
        // that cannot be answered.
        val contactId = c.contactId ?: return InboxThread(
            emptyList(),
            reply = InboxReplyPath(disabledReason = "Link this thread to a person to see it.", placeholder = "Reply..."),
        )
        // A failed request gives null; the missing entry then produces the "Post not cached yet."
        // thread instead of an error.
        val feed = runCatching {
            Api.getJson("/api/linkedin/comment-feed?contactIds=${enc(contactId)}&postUrn=${enc(urn)}", true)
        }.getOrNull()
        // Only the first entry in the feed is used.
        val entry = feed.arr("entries").objects().firstOrNull() ?: return InboxThread(
            emptyList(),
            reply = InboxReplyPath(disabledReason = "Post not cached yet.", placeholder = "Reply..."),
        )
        // Best-effort request for the comment thread; the cached entry is used either way.
        runCatching { Api.postJson("/api/linkedin/comment-thread", mapOf("postUrn" to urn)) }
        val post = entry.obj("post")
        // A missing authorIsMe counts as false.
        val iAmAuthor = post.bool("authorIsMe") == true
        val messages = mutableListOf<InboxMessage>()
        // The post itself opens the thread.
        val postText = post.str("text")
        // The post's id gets a "post:" prefix, so it differs from the comment ids that follow.
        messages += InboxMessage(
            id = "post:${post.str("urn").orEmpty()}",
            text = postText ?: "(post)",
            isOutbound = iAmAuthor,
            sentAt = post.str("postedAt"),
            senderName = post.str("authorName"),
        )
        // Comments are sorted with LinkedInCommentComparator before the scan, so the last match in
        // that order becomes the reply target.
        val comments = entry.arr("comments").objects().sortedWith(LinkedInCommentComparator())
        // Comments count as outbound only when the user wrote the post and the commenter's urn
        // equals the author's urn; otherwise every comment is inbound.
        val myUrn = if (iAmAuthor) post.str("authorProfileUrn") else null
        // The linked contact's last comment becomes the reply target.
        val contactName = entry.str("contactName")
        var targetComment: JsonObject? = null
        for (comment in comments) {
            val commenterName = comment.obj("commenter").str("name")
            // The match compares display names exactly, and each later match replaces the earlier
            // one.
            if (commenterName == contactName) targetComment = comment
            // A comment without a urn gets a random id, which changes on every load.
            messages += InboxMessage(
                id = comment.str("commentUrn") ?: UUID.randomUUID().toString(),
                text = comment.str("text").orEmpty(),
                isOutbound = myUrn != null && comment.obj("commenter").str("urn") == myUrn,
                sentAt = comment.double_("postedAt")?.let { Dates.iso(Instant.ofEpochMilli(it.toLong())) },
                senderName = commenterName,
            )
        }
        // threadUrn prefers ugcPostUrn, then the post's urn, then the conversation ref, so it is
        // always set once a feed entry exists.
        val context = buildMap {
            put("threadUrn", post.str("ugcPostUrn") ?: post.str("urn") ?: urn)
            // Replies go under the target comment's parent when it is itself a reply.
            targetComment?.let { target ->
                val parent = target.str("parentCommentUrn") ?: target.str("commentUrn")
                // Example: a target that is a reply with parentCommentUrn P gives P; a top-level
                // comment C with no parent gives C.
                if (parent != null) put("parentCommentUrn", parent)
            }
        }
        // The placeholder names the contact's comment only when a target comment was found.
        val reply = InboxReplyPath(
            placeholder =
                if (targetComment == null) "Comment on the post..."
                else "Reply to ${contactName ?: "their"} comment...",
        )
        return InboxThread(messages, reply = reply, context = context)
    }

    /**
     * Loads through the provider's base path with clean=1, adding fast=1 when asked.
     */
    private suspend fun emailThread(c: InboxConversation, firstNameIn: String?, fast: Boolean): InboxThread {
        var firstName = firstNameIn
        val base = mailBase(c)
        val root = Api.getJson(base + "/threads/${c.conversationRef}?clean=1" + if (fast) "&fast=1" else "", true)
        // Messages that fail to decode are dropped, and the rest keep the thread's order.
        val raw = root.arr("messages")?.mapNotNull {
            runCatching { AppJson.json.decodeFromJsonElement<GmailMessage>(it) }.getOrNull()
        }.orEmpty()
        // The image map's keys are matched against lowercased sender addresses in emailMessage.
        val images = root.obj("participantImages")?.mapValues { (it.value as? JsonPrimitive)?.content ?: "" } ?: emptyMap()
        val chatMessages = raw.map { emailMessage(it, images) }
        // Quote gaps are worked out across the whole thread at once.
        val sources = raw.zip(chatMessages).map { (gm, msg) ->
            QuotedThread.Source(
                id = msg.id,
                main = msg.text,
                quoted = gm.clean?.quoted ?: msg.quoted,
                forwarded = gm.clean?.forwarded == true,
                from = gm.fromEmail,
                to = gm.toEmails.orEmpty().map { it.email.lowercase() },
                cc = gm.ccEmails.orEmpty().map { it.email.lowercase() },
            )
        }
        // Each source pairs a decoded message with its mapped form, so each gap is keyed by the
        // same id as the message it belongs to.
        val gaps = QuotedThread.gaps(sources, root.str("accountEmail"))
        // A message with a gap entry drops its own quoted text and carries the gap as earlier;
        // other messages are unchanged.
        val messages = chatMessages.map { m ->
            gaps[m.id]?.let { m.copy(quoted = null, earlier = it) } ?: m
        }
        // The reply placeholder names the last sender who is not the user, replacing the
        // contact-based first name when that sender has a name.
        val lastReceived = raw.lastOrNull { it.isSent != true }
        lastReceived?.fromName?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() }
            ?.let { firstName = it }
        val thread = root.obj("thread")
        // send() reads threadId and accountId from this map; the account id is the Gmail one or
        // else the Outlook one.
        val context = buildMap {
            thread.str("thread_id")?.let { put("threadId", it) }
            (thread.str("gmail_account_id") ?: thread.str("outlook_account_id"))?.let { put("accountId", it) }
            root.str("accountEmail")?.let { put("accountEmail", it) }
        }
        // The raw provider messages are kept because send() needs their addresses and message ids
        // to address a reply.
        return InboxThread(
            messages = messages,
            subject = thread.str("subject") ?: raw.firstOrNull()?.subject,
            reply = InboxReplyPath(placeholder = "Reply to ${firstName}..."),
            context = context,
            emailMessages = raw,
        )
    }

    // ---- send ----------------------------------------------------------------------------------

    /** Maps one provider message to the shared message shape; small inline images are left out of its files. */
    fun emailMessage(m: GmailMessage, participantImages: Map<String, String>): InboxMessage {
        // Uses the body text, or the snippet when the body is empty, with HTML entities decoded,
        // CRLF turned into LF and the result trimmed.
        val all = (m.bodyText?.takeIf { it.isNotEmpty() } ?: m.snippet).orEmpty()
            .htmlEntityDecoded().replace("\r\n", "\n").trim()
        // Text beyond the display body counts as quoted when the message has no cleaned form.
        val quoted = if (all.length > m.getDisplayBody().length + 20) all.drop(m.getDisplayBody().length).trim() else null
        // Example: an inline image/png with a content id and 150000 bytes is left out; the same
        // file at 250000 bytes or with no content id is kept, and a missing size counts as 0.
        // Metadata that is not a JSON array gives no files.
        val files = (m.attachmentsMeta as? JsonArray).objects().map {
            InboxMessageFile(it.str("filename"), it.str("mime_type"), it.double_("size")?.toLong(), it.str("content_id"))
        }.filter { f ->
            // Inline images under 200 KB stay with the body; all other files are kept.
            !(f.mimeType?.startsWith("image/") == true && !f.contentId.isNullOrEmpty() && (f.size ?: 0L) < 200_000L)
        }
        // Example of the length-based quote: with a 100-character display body and 150 characters
        // of text, the last 50 characters, trimmed, become the quoted text, while 115 characters
        // gives none. A cleaned form overrides this even when its quoted part is null.
        return InboxMessage(
            id = m.id,
            text = m.clean?.body ?: m.getDisplayBody(),
            isOutbound = m.isSent == true,
            sentAt = m.internalDate,
            senderName = if (m.isSent == true) "You" else m.fromName ?: m.fromEmail,
            quoted = m.clean.let { if (it != null) it.quoted else quoted },
            signature = m.clean?.signature,
            html = m.bodyHtml,
            files = files,
            senderImage = m.fromEmail?.lowercase()?.let { participantImages[it] },
            fromEmail = m.fromEmail,
        )
    }

    /** A body with `success: false` is turned into a failure carrying its error. */
    fun checkSuccess(json: JsonElement, fallback: String = "Didn't send.") {
        // Only an explicit false fails; a missing success field passes, and the failure carries
        // status 200.
        if (json.bool("success") == false) throw Api.Failure(200, json.str("error") ?: fallback)
    }

    /**
     * Returns a message built on the phone, with a random id and the current time, for the caller
     * to show at once; no response id is read. Some branches add a pending note, and every failure
     * reaches the caller as an exception.
     */
    suspend fun send(text: String, c: InboxConversation, thread: InboxThread, replyTo: InboxMessage? = null): InboxMessage {
        val optimistic = InboxMessage(
            id = UUID.randomUUID().toString(),
            text = text,
            isOutbound = true,
            sentAt = Dates.iso(),
            senderName = "You",
        )
        val workspaceId = AppSession.workspaceId
        when (c.channel) {
            InboxChannel.Email -> {
                // Reply to the last message not sent by the user, or else to the last message.
                val last = thread.emailMessages.lastOrNull { it.isSent != true } ?: thread.emailMessages.lastOrNull()
                // If even the chosen message was sent by the user, which means no received message
                // exists, the reply goes to its first To address; otherwise it goes to its sender,
                // and with neither the send fails.
                val to = (if (last?.isSent == true) last?.toEmails?.firstOrNull()?.email else last?.fromEmail)
                    ?: throw Api.Failure(0, "No one to reply to in this thread.")
                // Entities are decoded before checking for an existing Re: prefix.
                val decodedSubject = (thread.subject ?: "").htmlEntityDecoded()
                // Example: "Re: Plans" is kept as is, "Plans" becomes "Re: Plans", and a missing
                // subject becomes "Re: ".
                val base = if (decodedSubject.lowercase().startsWith("re:")) decodedSubject else "Re: $decodedSubject"
                val body = buildMap<String, Any> {
                    put("to", listOf(to))
                    put("subject", base)
                    // The plain text is converted to HTML before sending.
                    put("content", InboxFormat.html(text))
                    c.contactId?.let { put("contactId", it) }
                    thread.context["accountId"]?.let { put("accountId", it) }
                    // Outlook replies send the conversation ref itself as threadId.
                    if (c.emailProvider == "outlook") {
                        put("threadId", c.conversationRef)
                    } else {
                        // Gmail replies carry the thread id and the reply headers when known.
                        val threadId = thread.context["threadId"]
                        // Without a loaded threadId the conversation ref is sent as replyToThread
                        // instead.
                        if (threadId != null) put("threadId", threadId) else put("replyToThread", c.conversationRef)
                        // Both reply headers get the chosen message's Message-ID.
                        last?.messageId?.let {
                            put("inReplyTo", it)
                            put("references", it)
                        }
                    }
                }
                Api.postJson(if (c.emailProvider == "outlook") "/api/outlook/send" else "/api/gmail/send", body)
                return optimistic
            }
            InboxChannel.Chat -> {
                // Website chat takes only the text, posted to the conversation's messages
                // endpoint.
                Api.postJson("/api/website-chat/conversations/${c.conversationRef}/messages", mapOf("content" to text))
                return optimistic
            }
            InboxChannel.LinkedinComments -> {
                // Posting needs the threadUrn set by the comment-thread loader; when it is
                // missing, the thread's disabledReason becomes the error.
                val post = thread.context["threadUrn"]
                    ?: throw Api.Failure(0, thread.reply.disabledReason ?: "This post isn't cached yet.")
                // Posted from the phone through the connected LinkedIn session.
                val body = LinkedInVoyager.comment(post, thread.context["parentCommentUrn"], text, JSONArray())
                // A write that is not ok fails the send; on success the branch falls through to
                // the plain returned message.
                val r = LinkedInPhone.write(body)
                if (!r.ok) throw Api.Failure(0, "Couldn't post the comment. Check LinkedIn is connected in Settings.")
            }
            InboxChannel.Whatsapp -> {
                val body = buildMap<String, Any?> {
                    put("conversationId", c.conversationRef)
                    put("message", text)
                    c.contactId?.let { put("contactId", it) }
                    workspaceId?.let { put("workspaceId", it) }
                    // A reply quotes the WhatsApp id stored on the replied-to message.
                    val quoteId = replyTo?.replyRef?.get("whatsappId")
                    // A quote is attached only when the replied-to message has a stored WhatsApp
                    // id.
                    if (replyTo != null && quoteId != null) {
                        put("quotedMessageId", quoteId)
                        val quoteName = if (replyTo.isOutbound) "You" else replyTo.senderName ?: c.displayName
                        put("replyTo", buildMap<String, Any?> {
                            put("messageId", quoteId)
                            put("name", quoteName)
                            put("text", replyTo.text)
                            put("fromMe", replyTo.isOutbound)
                            // The replied-to message's senderJid, when present, is sent as
                            // participant.
                            replyTo.replyRef["senderJid"]?.let { put("participant", it) }
                        })
                    }
                }
                // WhatsApp, SMS and server-side Reddit sends go through checkSuccess, so a body
                // with success false fails even on an HTTP success.
                checkSuccess(Api.postJson("/api/whatsapp/send", body))
            }
            InboxChannel.Sms -> {
                // The phone is only in the context when the SMS thread load found one.
                val phone = thread.context["phone"] ?: throw Api.Failure(0, "No phone number to text.")
                val body = buildMap {
                    put("phone", phone)
                    put("message", text)
                    c.contactId?.let { put("contactId", it) }
                    workspaceId?.let { put("workspaceId", it) }
                }
                checkSuccess(Api.postJson("/api/sms/send", body))
            }
            InboxChannel.Imessage, InboxChannel.Messages -> {
                val body = buildMap {
                    put("conversationId", c.conversationRef)
                    put("message", text)
                    // A reply passes the replied-to message's guid.
                    replyTo?.guid?.let { put("replyToGuid", it) }
                }
                try {
                    Api.postJson("/api/imessage/send", body)
                } catch (e: Api.Failure) {
                    // Status 409 is reworded as the Mac helper being offline; any other failure is
                    // rethrown unchanged.
                    if (e.status == 409) throw Api.Failure(409, "Your Mac helper is offline, so iMessage can't send right now.")
                    throw e
                }
                return optimistic.copy(pending = "Sending from your Mac")
            }
            InboxChannel.Slack -> {
                val body = buildMap<String, Any?> {
                    put("conversationId", c.conversationRef)
                    put("text", text)
                    workspaceId?.let { put("workspaceId", it) }
                    // Prefers the replied-to message's stored thread ts and falls back to its own
                    // ts; replyTo is added only when one of them exists.
                    val threadTs = replyTo?.replyRef?.get("slackThreadTs") ?: replyTo?.externalTs
                    if (replyTo != null && threadTs != null) {
                        put("threadTs", threadTs)
                        put("replyTo", buildMap<String, Any?> {
                            put("name", if (replyTo.isOutbound) "You" else replyTo.senderName ?: c.displayName)
                            // The quoted text is cut to its first 100 characters.
                            put("text", replyTo.text.take(100))
                        })
                    }
                }
                Api.postJson("/api/slack/send", body)
            }
            InboxChannel.Linkedin -> {
                // Send straight from the phone when LinkedIn is connected there; otherwise queue the
                // message for the browser extension.
                val lcid = thread.context["linkedinConversationId"]
                val urn = thread.context["profileUrn"]
                // The phone path needs both a live connection and at least one of the two LinkedIn
                // ids; otherwise the message is queued through the server.
                if (LinkedInPhone.isConnected() && (lcid != null || urn != null)) {
                    val remoteId = InboxLinkedIn.sendMessage(text, lcid, urn, replyTo)
                    // persistSent is called only when sendMessage returns a remote id.
                    remoteId?.let { InboxLinkedIn.persistSent(c.conversationRef, text, it) }
                    return optimistic
                }
                val body = buildMap {
                    put("content", text)
                    // scheduledAt is set to the current time.
                    put("scheduledAt", Dates.iso())
                    put("conversationDbId", c.conversationRef)
                    workspaceId?.let { put("workspaceId", it) }
                    c.contactId?.let { put("contactId", it) }
                    thread.context["profileUrn"]?.let { put("profileUrn", it) }
                    thread.context["linkedinConversationId"]?.let { put("linkedinConversationId", it) }
                }
                Api.postJson("/api/linkedin/schedule", body)
                return optimistic.copy(pending = "Queued for your browser extension")
            }
            InboxChannel.X -> {
                val conversationId = thread.context["xConversationId"]
                    ?: throw Api.Failure(0, thread.reply.disabledReason ?: "This X thread has no conversation to send to yet.")
                // Sent through the tunnel to the browser extension.
                Api.postJson(
                    "/api/x/tunnel",
                    mapOf("action" to "x_send_dm", "args" to mapOf("conversation_id" to conversationId, "text" to text)),
                )
                // The returned message notes that it is queued rather than sent.
                return optimistic.copy(pending = "Queued for your browser extension")
            }
            InboxChannel.Reddit -> {
                // Send from the phone when Reddit is connected there; otherwise through the server.
                if (RedditPhone.isConnected) {
                    // When the phone session is connected, the server endpoint is not called.
                    RedditPhone.sendDm(c.conversationRef, text)
                    return optimistic
                }
                checkSuccess(
                    Api.postJson("/api/reddit/dm/send", mapOf("conversation_id" to c.conversationRef, "text" to text)),
                )
            }
            // Unknown channels always fail, using the thread's disabledReason when it has one.
            InboxChannel.Unknown -> throw Api.Failure(0, thread.reply.disabledReason ?: "This channel can't send from the phone yet.")
        }
        // Branches that do not return early end here: LinkedIn comments, WhatsApp, SMS, Slack and
        // server-side Reddit.
        return optimistic
    }

}
