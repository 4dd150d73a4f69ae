package company.thetool.everything.features.tasks

import android.net.Uri
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.features.records.asObjects
import company.thetool.everything.features.records.asString
import company.thetool.everything.features.records.flag
import company.thetool.everything.features.records.intOf
import company.thetool.everything.features.records.raw
import company.thetool.everything.features.records.row
import company.thetool.everything.features.records.rows
import company.thetool.everything.features.records.text
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import org.json.JSONObject

/**
 * Every read and write behind the Tasks feature:
 *
 * - tasks, members and status updates go through the `/api/…` server routes;
 * - email threads read through `/api/gmail/…` and replies send through `/api/gmail/send`;
 * - phones, call purposes and call dispositions come from their `/api/…` routes;
 * - WhatsApp and SMS threads read and send through `/api/whatsapp/…` and `/api/sms/…`, with the
 *   `workspaceId` body field;
 * - linked-record search and the LinkedIn thread read the database directly, and LinkedIn messages
 *   are queued through `/api/linkedin/schedule`;
 * - LinkedIn calls run on the phone when it is connected and otherwise through the server tunnel.
 */
object TasksService {

    private const val RELATIONSHIPS = "https://www.linkedin.com/voyager/api/voyagerRelationshipsDashMemberRelationships"

    val userId: String? get() = AppSession.userId

    val workspaceId: String? get() = AppSession.workspaceId

    suspend fun post(path: String, body: Map<String, Any?> = emptyMap()): JsonElement = Api.postJson(path, body)

    suspend fun patch(path: String, body: Map<String, Any?>): JsonElement = Api.patchJson(path, body)

    suspend fun delete(path: String): JsonElement = Api.deleteJson(path)

    /** Throws the server's error when a response carries `success: false`. */
    private fun checkSuccess(json: JsonElement, fallback: String) {
        // Responses that are not JSON objects pass without a check.
        val obj = json as? JsonObject ?: return
        if ((obj["success"] as? JsonPrimitive)?.booleanOrNull == false) {
            // The request itself succeeded, so the failure is raised with status 200 and the
            // server's `error` text when it has one.
            throw Api.Failure(200, obj.text("error") ?: fallback)
        }
    }

    /** All tasks from `/api/tasks`; rows that don't parse are skipped. */
    suspend fun tasks(): List<TaskItem> =
        Api.getJson("/api/tasks").asObjects().mapNotNull { TaskItem.of(it) }

    /** The workspace's members, through the server. Best effort — a failure leaves the list empty. */
    suspend fun members(): List<TaskMember> = runCatching {
        // An answer that is not an object gives an empty list. Members without `user_id` are
        // dropped.
        val root = Api.getJson("/api/workspace/members") as? JsonObject ?: return@runCatching emptyList()
        root.rows("members").mapNotNull { obj ->
            val id = obj.text("user_id") ?: return@mapNotNull null
            val profile = obj.row("profile")
            // With no profile the owner is `null`. A profile that `TaskOwner.of` rejects is
            // rebuilt from its raw fields under the member's `user_id`.
            val owner = profile?.let { p ->
                TaskOwner.of(p) ?: TaskOwner(id = id, fullName = p.text("full_name"), email = p.text("email"),
                    avatarUrl = p.text("avatar_url"))
            }
            TaskMember(userId = id, profile = owner)
        }
    }.getOrDefault(emptyList())

    /** Sets a task's status. */
    suspend fun setStatus(id: String, status: String) {
        patch("/api/tasks/$id", mapOf("status" to status))
    }

    /** Saves an edit to a task. */
    suspend fun update(id: String, body: Map<String, Any?>) {
        patch("/api/tasks/$id", body)
    }

    /** Moves a task to a new due date and sets it back to not started. */
    suspend fun reschedule(id: String, to: Instant) {
        // Rescheduling always resets the status to `not_started`, whatever it was before.
        patch("/api/tasks/$id", mapOf("due_at" to TaskDates.iso(to), "status" to "not_started"))
    }

    /** Deletes a one-off task. */
    suspend fun deleteTask(id: String) {
        delete("/api/tasks/$id")
    }

    /** Deletes a recurring series along with its future instances. */
    suspend fun deleteRecurring(ruleId: String) {
        delete("/api/recurring-rules/$ruleId?scope=with_future_instances")
    }

    /** Pauses a recurring series. */
    suspend fun stopRecurring(ruleId: String) {
        patch("/api/recurring-rules/$ruleId", mapOf("status" to "paused"))
    }

    /** Creates a one-off task. */
    suspend fun create(body: Map<String, Any?>) {
        post("/api/tasks", body)
    }

    /** Creates a recurring series. */
    suspend fun createRecurring(body: Map<String, Any?>) {
        post("/api/recurring-rules", body)
    }

    // ---- Linked records ----

    data class RecordOption(
        val id: String,
        val kind: Kind,
        val name: String,
        val imageUrl: String?,
        val subtitle: String?,
        val domain: String?,
    ) {
        enum class Kind(val raw: String, val label: String) {
            Contact("contact", "Person"),
            Company("company", "Company"),
            Deal("deal", "Deal"),
        }
    }

    /** Searches the workspace's contacts / companies / deals by name, matching `query` anywhere in
     *  the name (direct database reads). Best effort. */
    suspend fun searchRecords(kind: RecordOption.Kind, query: String): List<RecordOption> {
        // An empty query becomes `%`, so the search lists the first 30 records by name.
        val term = if (query.isEmpty()) "%" else "%$query%"
        return runCatching {
            when (kind) {
                RecordOption.Kind.Contact -> Db.from("contacts").select("id, name, image_url, email").ilike("name", term)
                    .order("name").limit(30).execute().array.mapNotNull { it as? JsonObject }.mapNotNull { row ->
                        val id = row.text("id") ?: return@mapNotNull null
                        // A row without a name is still offered, as "Unknown". A row without an id
                        // is dropped.
                        RecordOption(id, kind, row.text("name") ?: "Unknown", row.text("image_url"), row.text("email"), null)
                    }
                RecordOption.Kind.Company -> Db.from("companies").select("id, name, logo_url, domain").ilike("name", term)
                    .order("name").limit(30).execute().array.mapNotNull { it as? JsonObject }.mapNotNull { row ->
                        val id = row.text("id") ?: return@mapNotNull null
                        // For companies the domain is both the subtitle and the `domain` field.
                        RecordOption(id, kind, row.text("name") ?: "Unknown", row.text("logo_url"), row.text("domain"), row.text("domain"))
                    }
                RecordOption.Kind.Deal -> Db.from("deals").select("id, name, stage").ilike("name", term)
                    .order("name").limit(30).execute().array.mapNotNull { it as? JsonObject }.mapNotNull { row ->
                        val id = row.text("id") ?: return@mapNotNull null
                        RecordOption(id, kind, row.text("name") ?: "Unknown", null, row.text("stage"), null)
                    }
            }
        }.getOrDefault(emptyList())
    }

    // ---- Email communications ----

    data class ThreadOption(val id: String, val subject: String?, val snippet: String?)

    data class EmailThread(val threadId: String?, val subject: String?, val messages: List<JsonObject>)

    /** Gmail threads involving a contact, through the server. Best effort. */
    suspend fun threads(contactId: String): List<ThreadOption> = runCatching {
        val root = Api.getJson("/api/gmail/threads?contact_id=$contactId&limit=30") as? JsonObject ?: return@runCatching emptyList()
        root.rows("threads").mapNotNull { obj ->
            val id = obj.text("id") ?: return@mapNotNull null
            ThreadOption(id, obj.raw("subject"), obj.raw("snippet"))
        }
    }.getOrDefault(emptyList())

    /** Loads an email thread and its messages. */
    suspend fun thread(id: String): EmailThread {
        // An answer that is not an object gives an empty thread with no id or subject.
        val root = Api.getJson("/api/gmail/threads/$id") as? JsonObject ?: return EmailThread(null, null, emptyList())
        val messages = root.rows("messages")
        val threadId = root.row("thread")?.text("thread_id")
        // The thread's subject wins. Otherwise the first message's subject is used.
        val subject = root.row("thread")?.raw("subject") ?: messages.firstOrNull()?.raw("subject")
        return EmailThread(threadId, subject, messages)
    }

    /** The body of an email, cut before the first quoted line. A body that starts with a quote is kept whole. */
    fun emailBody(m: JsonObject): String {
        // An empty `body_text` falls back to `snippet`, and a missing one does too.
        val s = taskPlainKeepLines(m.raw("body_text")?.ifEmpty { null } ?: m.raw("snippet") ?: "")
        val lines = s.split("\n")
        val cutAt = lines.indexOfFirst { line ->
            val t = line.trim()
            if (t.startsWith(">")) true
            else t.startsWith("On ") && t.endsWith("wrote:")
        }
        // A quote on the first line gives `cutAt` 0, and -1 means no quote at all. Both keep every
        // line. For example, "Thanks\n\nOn Mon, Sam wrote:\n> hi" becomes "Thanks".
        return (if (cutAt > 0) lines.take(cutAt) else lines).joinToString("\n").trim()
    }

    /** Decodes the common HTML entities and normalizes line endings, keeping the line breaks. */
    private fun taskPlainKeepLines(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&").replace("\r\n", "\n").replace("\r", "\n")
        .trim()

    fun emailBubble(m: JsonObject): TaskMessage {
        val sent = m.flag("is_sent")
        // A message without an id gets an empty id. Sent messages always show "You" as the sender.
        return TaskMessage(id = m.text("id") ?: "", text = emailBody(m), outbound = sent,
            sentAt = m.text("internal_date"), senderName = if (sent) "You" else (m.text("from_name") ?: m.text("from_email")))
    }

    /** Sends a reply through the linked Gmail. */
    suspend fun sendEmail(body: Map<String, Any?>) {
        post("/api/gmail/send", body)
    }

    /** HTML-escapes plain text so it preserves line breaks as a Gmail body. */
    fun html(text: String): String = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\n", "<br>")

    // ---- Phones, call purposes & dispositions ----

    data class ContactPhone(
        val id: String,
        val phone: String,
        val phoneType: String?,
        val phoneStatus: String?,
        val isPrimary: Boolean,
        val sortOrder: Int,
    )

    /**
     * A contact's usable phone numbers, through the server; invalid numbers are left out.
     * Best effort: a failure leaves the list empty.
     */
    suspend fun phones(contactId: String): List<ContactPhone> = runCatching {
        Api.getJson("/api/contacts/$contactId/phones").asObjects().mapNotNull { row ->
            ContactPhone(
                id = row.text("id") ?: return@mapNotNull null,
                phone = row.text("phone") ?: return@mapNotNull null,
                phoneType = row.text("phone_type"), phoneStatus = row.text("phone_status"),
                isPrimary = row.flag("is_primary"), sortOrder = row.intOf("sort_order") ?: 0,
            )
        }.filter { it.phoneStatus != "invalid" }.sortedWith(ContactPhoneSortOrderComparator())
    }.getOrDefault(emptyList())

    /** A call-purpose or call-disposition option the server returns. */
    data class CallOption(val id: String, val name: String, val color: String?)

    /** Reads the call options listed under `key`; anything unreadable gives an empty list. */
    private fun options(json: JsonElement?, key: String): List<CallOption> =
        (json as? JsonObject)?.rows(key)?.mapNotNull { row ->
            CallOption(row.text("id") ?: return@mapNotNull null, row.text("name") ?: "", row.text("color"))
        } ?: emptyList()

    /** The workspace's call dispositions, through the server. Best effort: a failure leaves the list empty. */
    suspend fun dispositions(): List<CallOption> =
        options(runCatching { Api.getJson("/api/calling/dispositions") }.getOrNull(), "dispositions")

    /** The workspace's call purposes (why the call happened), through the server. Best effort. */
    suspend fun purposes(): List<CallOption> =
        options(runCatching { Api.getJson("/api/calling/purposes") }.getOrNull(), "purposes")

    /** Adds a custom disposition through the server, returning the new option (or `null` on failure). */
    suspend fun addDisposition(name: String): CallOption? = runCatching {
        val root = post("/api/calling/dispositions", mapOf("name" to name)) as? JsonObject ?: return@runCatching null
        val row = root.row("disposition")
        // A created row without an id gives `null`. A missing name falls back to the name that was
        // asked for.
        row?.text("id")?.let { id -> CallOption(id, row.text("name") ?: name, row.text("color")) }
    }.getOrNull()

    /** Adds a custom purpose through the server, returning the new option (or `null` on failure). */
    suspend fun addPurpose(name: String): CallOption? = runCatching {
        val root = post("/api/calling/purposes", mapOf("name" to name)) as? JsonObject ?: return@runCatching null
        val row = root.row("purpose")
        row?.text("id")?.let { id -> CallOption(id, row.text("name") ?: name, row.text("color")) }
    }.getOrNull()

    /** Keeps a call made for [task] in the call log with its outcome ([disposition], [purpose], [notes]); false when the write fails. */
    suspend fun logTaskCall(task: TaskItem, number: String?, disposition: String, purpose: String?, notes: String): Boolean = runCatching {
        Db.from("call_logs").insert(mapOf(
            "direction" to "outbound", "to_number" to number, "contact_id" to task.contactId, "contact_name" to task.contact?.name, "company_id" to task.companyId,
            "disposition" to disposition, "purpose" to purpose, "notes" to notes.trim().ifEmpty { null }, "created_at" to Instant.now().toString(),
        )).execute()
        true
    }.getOrDefault(false)

    /** Maps a built-in disposition name to its legacy value, or `null` for any other name. */
    fun legacyDisposition(name: String): String? = mapOf(
        "meeting booked" to "meeting_booked", "connected" to "connected", "callback" to "callback_scheduled",
        "info sent" to "info_sent", "referred" to "referred", "gatekeeper" to "gatekeeper",
        "not interested" to "not_interested", "left voicemail" to "voicemail", "no answer" to "no_answer",
    )[name.trim().lowercase()]

    // ---- WhatsApp & SMS communications ----

    data class ChannelThread(val conversationId: String?, val phone: String?, val messages: List<TaskMessage>)

    /** Maps one WhatsApp, SMS or LinkedIn message row to a message bubble. */
    fun channelMessage(m: JsonObject): TaskMessage = TaskMessage(
        id = m.text("id") ?: "",
        // The body is read from `content`, falling back to `text`.
        text = m.raw("content") ?: m.raw("text") ?: "",
        outbound = m.flag("is_outbound"),
        sentAt = m.text("sent_at"),
        senderName = m.text("sender_name"),
    )

    /** The status of the user's WhatsApp connection, through the server; `none` when unknown. */
    suspend fun whatsappStatus(): String =
        runCatching { ((Api.getJson("/api/whatsapp/status") as? JsonObject)?.text("status")) }.getOrNull() ?: "none"

    /** Adds the current workspace id to a request body, when there is one. */
    private fun withWorkspace(body: Map<String, Any?>): Map<String, Any?> {
        // Without a workspace, the body is sent unchanged, with no `workspaceId` key.
        val ws = workspaceId ?: return body
        return body + ("workspaceId" to ws)
    }

    /** The WhatsApp conversation with a contact, through the server. */
    suspend fun whatsappConversation(contactId: String): ChannelThread {
        val root = post("/api/whatsapp/conversation", withWorkspace(mapOf("contactId" to contactId)))
        val obj = root as? JsonObject
        return ChannelThread(
            conversationId = obj?.row("conversation")?.text("id"),
            phone = obj?.text("phone"),
            messages = obj?.rows("messages")?.map { channelMessage(it) } ?: emptyList(),
        )
    }

    /** Sends a WhatsApp message through the server. */
    suspend fun sendWhatsApp(conversationId: String?, phone: String?, contactId: String?, text: String) {
        val body = buildMap<String, Any?> {
            // `conversationId` is always present, even when null. `phone` and `contactId` are left
            // out when null.
            put("conversationId", conversationId)
            put("message", text)
            phone?.let { put("phone", it) }
            contactId?.let { put("contactId", it) }
        }
        checkSuccess(post("/api/whatsapp/send", withWorkspace(body)), "Failed to send")
    }

    /** The SMS thread with a contact, through the server. A failed call, or an answer with neither a
     *  conversation nor a phone, falls back to the contact's first phone and an empty thread. */
    suspend fun smsConversation(contactId: String): ChannelThread {
        val root = runCatching {
            post("/api/sms/conversation", withWorkspace(mapOf("contactId" to contactId))) as? JsonObject
        }.getOrNull()
        // The contact's phones are used only when the call fails, the answer is not an object, or
        // it has neither a conversation nor a phone.
        if (root == null || (root.row("conversation") == null && root.text("phone") == null)) {
            val phone = phones(contactId).firstOrNull()?.phone
            return ChannelThread(null, phone, emptyList())
        }
        return ChannelThread(root.row("conversation")?.text("id"), root.text("phone"),
            root.rows("messages").map { channelMessage(it) }.sortedWith(TaskMessageSentAtComparator()))
    }

    /** Sends an SMS through the server. */
    suspend fun sendSMS(phone: String, contactId: String?, text: String) {
        val body = buildMap<String, Any?> {
            put("phone", phone)
            put("message", text)
            contactId?.let { put("contactId", it) }
        }
        checkSuccess(post("/api/sms/send", withWorkspace(body)), "Failed to send SMS")
    }

    // ---- LinkedIn messages & connections ----

    data class LinkedInThread(val conversationDbId: String?, val linkedinConversationId: String?, val messages: List<TaskMessage>)

    /**
     * The LinkedIn DM thread with a person, matched by `participant_linkedin_urn` (with or without the
     * `fsd_profile` prefix) among conversations synced by the current user or by no one.
     * Reads the database directly, best effort.
     */
    suspend fun linkedinThread(profileUrn: String): LinkedInThread {
        /**
         * Without a workspace there is no query and the thread is empty.
         */
        val ws = workspaceId ?: return LinkedInThread(null, null, emptyList())
        /**
         * With the prefix stripped, the `ilike` branch matches stored URNs with or without
         * `urn:li:fsd_profile:`. A URN that has no prefix is left unchanged.
         */
        val shortId = profileUrn.replace("urn:li:fsd_profile:", "")
        val candidates = runCatching {
            Db.from("linkedin_conversations")
                .select("id, linkedin_conversation_id, synced_by")
                .eq("workspace_id", ws)
                .eq("is_group", false)
                .or("participant_linkedin_urn.eq.$profileUrn,participant_linkedin_urn.ilike.%$shortId%")
                .order("last_message_at", false, false)
                .order("updated_at", false)
                .limit(20)
                .execute().array.mapNotNull { it as? JsonObject }
        }.getOrDefault(emptyList())
        val self = userId?.lowercase()
        /**
         * `synced_by` is compared case-insensitively. When there is no user id, only conversations
         * with no `synced_by` can match. The first match in query order wins.
         */
        val conv = candidates.firstOrNull { c -> val by = c.text("synced_by"); by == null || by.lowercase() == self }
            ?: return LinkedInThread(null, null, emptyList())
        val rows = runCatching {
            Db.from("linkedin_messages")
                .select("*")
                .eq("conversation_id", conv.text("id"))
                .order("sent_at", false)
                .limit(50)
                .execute().array.mapNotNull { it as? JsonObject }
        }.getOrDefault(emptyList())
        /**
         * The fetched rows are reversed before mapping, so the bubbles come out in the opposite of
         * the query's `sent_at` order.
         */
        return LinkedInThread(conv.text("id"), conv.text("linkedin_conversation_id"), rows.reversed().map { channelMessage(it) })
    }

    /** Queues a LinkedIn DM through `/api/linkedin/schedule`, scheduled for now. */
    suspend fun sendLinkedIn(text: String, contactId: String?, profileUrn: String?, thread: LinkedInThread) {
        val body = withWorkspace(buildMap<String, Any?> {
            put("content", text)
            put("scheduledAt", TaskDates.iso(Instant.now()))
            put("contactId", contactId)
            put("profileUrn", profileUrn)
            put("linkedinConversationId", thread.linkedinConversationId)
            put("conversationDbId", thread.conversationDbId)
        })
        checkSuccess(post("/api/linkedin/schedule", body), "Failed to schedule")
    }

    /** The stored LinkedIn connection request status for a person, or `null` when there is none. */
    suspend fun storedConnection(profileUrn: String): String? {
        val ws = workspaceId ?: return null
        return runCatching {
            val first = Db.from("linkedin_connection_requests")
                .select("id, status")
                .eq("workspace_id", ws)
                .eq("target_linkedin_urn", profileUrn)
                .order("sent_at", false)
                .limit(1)
                .execute()
                .array
                .firstOrNull()
            // A row whose status can't be read gives an empty string rather than `null`. This
            // keeps "a request exists" apart from "no request".
            first?.let { (it as? JsonObject)?.text("status") ?: "" }
        }.getOrNull()
    }

    data class CallResult(val ok: Boolean, val status: Int, val data: JSONObject?, val error: String?)

    /**
     * Runs an authenticated LinkedIn Voyager call on the phone when it is connected, otherwise through
     * the server tunnel, polling it until it finishes or `timeoutMs` runs out.
     */
    suspend fun linkedinCall(url: String, method: String = "GET", body: JSONObject? = null, timeoutMs: Long = 30_000): CallResult {
        if (!LinkedInPhone.isConnected()) {
            // `body` is sent only when given. The JSON content type is added only for non-GET
            // methods.
            val args = buildMap<String, Any?> { put("url", url); put("method", method); if (body != null) put("body", body) ; if (method != "GET") put("headers", mapOf("Content-Type" to "application/json; charset=UTF-8")) }
            val tunnelId = runCatching {
                val resp = post("/api/linkedin/tunnel", mapOf("action" to "linkedin_api", "args" to args))
                (resp as? JsonObject)?.text("id")
            }.getOrNull() ?: return CallResult(false, 0, null, "Couldn't reach your LinkedIn executor.")
            val deadline = System.currentTimeMillis() + timeoutMs
            var delay = 600L
            // Loops until the deadline passes. The wait before each poll grows by a fifth and is
            // capped at 2.5 s: 600, 720, 864, 1036, 1243, 1491, 1789, 2146, then 2500 ms. So a 30
            // s timeout gives about 16 polls.
            while (System.currentTimeMillis() - deadline < 0) {
                delay(delay)
                delay = Math.min((delay * 1.2).toLong(), 2_500L)
                // A failed poll or a non-object answer does not end the loop. It just moves on to
                // the next wait.
                val state = runCatching { Api.getJson("/api/linkedin/tunnel?id=$tunnelId") as? JsonObject }.getOrNull() ?: continue
                // Any status other than these three, or no status at all, keeps polling until the
                // deadline.
                when (state.text("status")) {
                    "completed" -> {
                        val result = state.row("result")
                        val ok = (result?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: false
                        // `data` is turned into an org.json object through its JSON text. Data
                        // that is not an object, or does not parse, becomes `null`.
                        val data = (result?.get("data"))?.let { runCatching { JSONObject(it.toString()) }.getOrNull() }
                        return CallResult(ok, result?.intOf("status") ?: 0, data, result?.text("error"))
                    }
                    "failed", "skipped" -> return CallResult(false, 0, null, state.text("error") ?: "tunnel ${state.text("status")}")
                }
            }
            return CallResult(false, 0, null, "tunnel timeout - is your desktop extension running?")
        }
        val req = LinkedInVoyager.Request(url, method, body?.toString(),
            contentType = if (method == "GET") null else "application/json; charset=UTF-8")
        /**
         * GET requests go through `call` and every other method goes through `write`.
         */
        val resp = if (method == "GET") LinkedInPhone.call(req) else LinkedInPhone.write(req)
        /**
         * A response whose JSON is not an object gives `null` data.
         */
        return CallResult(resp.ok, resp.status, resp.json as? JSONObject, resp.error)
    }

    data class ConnectResult(val ok: Boolean, val alreadySent: Boolean, val alreadyConnected: Boolean, val error: String?)

    /** Sends a connection request, from the phone when it is connected and otherwise through the
     *  server tunnel. */
    suspend fun sendConnectionRequest(profileUrn: String, note: String?): ConnectResult {
        if (LinkedInPhone.isConnected()) {
            return when (val outcome = LinkedInPhone.connect(profileUrn, null, note)) {
                LinkedInVoyager.ConnectOutcome.Sent -> ConnectResult(true, false, false, null)
                LinkedInVoyager.ConnectOutcome.AlreadySent -> ConnectResult(true, true, false, null)
                LinkedInVoyager.ConnectOutcome.AlreadyConnected -> ConnectResult(true, false, true, null)
                is LinkedInVoyager.ConnectOutcome.Failed -> ConnectResult(false, false, false, outcome.message)
            }
        }
        val payload = JSONObject().put("invitee", JSONObject().put("inviteeUnion",
            JSONObject().put("memberProfile", profileUrn)))
        /**
         * A null or empty note leaves `customMessage` out of the payload entirely.
         */
        if (!note.isNullOrEmpty()) payload.put("customMessage", note)
        val res = linkedinCall(
            "$RELATIONSHIPS?action=verifyQuotaAndCreateV2&decorationId=com.linkedin.voyager.dash.deco.relationships.InvitationCreationResultWithInvitee-2",
            method = "POST", body = payload)
        if (res.ok) return ConnectResult(true, false, false, null)
        /**
         * A status of 0 means the tunnel itself failed. It falls through to `else` and keeps the
         * tunnel's error text.
         */
        return when (res.status) {
            400 -> {
                val book = res.data?.optJSONObject("data")
                val code = book?.optString("code")
                // `optString` gives an empty string when `code` is missing. Only `CANT_RESEND_YET`
                // counts as an earlier request already sent.
                if (code == "CANT_RESEND_YET") ConnectResult(true, true, false, null)
                else ConnectResult(false, false, false, book?.optString("message").takeUnless { it.isNullOrEmpty() } ?: "Bad request")
            }
            // A 410 answer is reported as already connected, not as an error.
            410 -> ConnectResult(true, false, true, null)
            429 -> ConnectResult(false, false, false, "Too many connection requests. Please wait.")
            else -> ConnectResult(false, false, false, res.error ?: "HTTP ${res.status}")
        }
    }

    /**
     * The live connection status for a profile, read from LinkedIn itself. Returns `connected`
     * (a connection record is included), `pending` (a SENT PENDING invitation) or `unknown`.
     */
    suspend fun liveConnectionStatus(profileUrn: String): String {
        // The member-relationship URN is built from the bare id and URL-encoded, because it goes
        // inside `List(...)` in the query string.
        val filter = Uri.encode("urn:li:fsd_memberRelationship:${profileUrn.replace("urn:li:fsd_profile:", "")}")
        val res = linkedinCall("$RELATIONSHIPS?ids=List($filter)")
        // `included` is read before `ok` is checked. A missing array gives `unknown` whatever the
        // status.
        val included = res.data?.optJSONArray("included") ?: return "unknown"
        if (!res.ok) return "unknown"
        // This first pass scans every entry for a connection URN, so a connection anywhere
        // outranks a pending invitation found in the second pass.
        for (i in 0 until included.length()) {
            val entry = included.optJSONObject(i) ?: continue
            if (entry.optString("entityUrn").contains("urn:li:fsd_connection:")) return "connected"
        }
        for (i in 0 until included.length()) {
            val entry = included.optJSONObject(i) ?: continue
            val type = entry.optString("\$type")
            val urn = entry.optString("entityUrn")
            // Only member-relationship entries, matched by `$type` or by URN, are checked for an
            // invitation.
            if (!type.contains("MemberRelationship") && !urn.contains("fsd_memberRelationship")) continue
            // The relationship fields may sit under either wrapper or directly on the entry
            // itself.
            val data = entry.optJSONObject("memberRelationshipData") ?: entry.optJSONObject("memberRelationshipUnion") ?: entry
            if (data.has("connection")) return "connected"
            val inv = data.optJSONObject("invitation")
            if (inv != null && inv.optString("invitationType") == "SENT" && inv.optString("invitationState") == "PENDING") return "pending"
        }
        return "unknown"
    }

    /** Records a connection request's outcome through the server. Best effort. */
    suspend fun persistConnection(profileUrn: String, contactId: String, status: String, note: String? = null) {
        // Without a workspace nothing is recorded. Any failure of the request is ignored.
        val ws = workspaceId ?: return
        val body = buildMap<String, Any?> {
            put("profileUrn", profileUrn); put("contactId", contactId); put("workspaceId", ws); put("status", status)
            if (!note.isNullOrEmpty()) put("customMessage", note)
        }
        runCatching { post("/api/linkedin/connect/persist", body) }
    }

    /**
     * Creates a doc, a plan, a calendar meeting or an email draft for a task and returns the new
     * record's id.
     */
    @Throws(Api.Failure::class)
    suspend fun createOutput(kind: TaskOutputKind, task: TaskItem): String {
        // A missing or blank title is sent as "Untitled task" for every output kind.
        val title = task.title?.trim()?.ifEmpty { null } ?: "Untitled task"
        return when (kind) {
            TaskOutputKind.Doc -> {
                val root = post("/api/docs", mapOf("title" to title)) as? JsonObject
                root?.text("id") ?: throw Api.Failure(0, "Could not create the doc")
            }
            TaskOutputKind.Plan -> {
                // The plan carries the task's description and its linked company and deal.
                val body = mapOf(
                    "title" to title,
                    "with_default_stages" to true,
                    "description" to task.description,
                    "company_id" to task.companyId,
                    "deal_id" to task.dealId,
                )
                val root = post("/api/plans", body) as? JsonObject
                root?.row("plan")?.text("id") ?: throw Api.Failure(0, "Could not create the plan")
            }
            TaskOutputKind.Meeting -> {
                // With no due date, the meeting starts an hour from now. It always lasts one hour,
                // so a 09:00 due time gives 09:00–10:00.
                val start = task.due ?: Instant.now().plusSeconds(3600)
                val body = buildMap<String, Any?> {
                    put("title", title)
                    put("start", TaskDates.iso(start))
                    put("end", TaskDates.iso(start.plusSeconds(3600)))
                    // With no contact email, the attendee list is sent empty.
                    put("attendees", listOfNotNull(task.contact?.email))
                    put("addGoogleMeet", true)
                    task.description?.let { put("description", it) }
                }
                val root = post("/api/calendar/events", body) as? JsonObject
                // Unlike the other kinds, a missing id gives an empty string instead of throwing.
                root?.text("id") ?: ""
            }
            TaskOutputKind.Email -> {
                // An email draft needs the contact's address, so a task without one throws before
                // any request is made.
                val to = task.contact?.email
                    ?: throw Api.Failure(0, "This task has no email address to draft to")
                val root = post("/api/gmail/drafts",
                    mapOf("to" to listOf(to), "subject" to title, "content" to "")) as? JsonObject
                root?.text("draftId") ?: throw Api.Failure(0, "Could not create the draft")
            }
        }
    }

    /** Reads emails from an array of strings or of objects with an `email` field. */
    fun emails(v: JsonElement?): List<String> = when (v) {
        is JsonArray -> v.mapNotNull { (it as? JsonObject)?.text("email") ?: it.asString() }
        else -> emptyList()
    }
}
