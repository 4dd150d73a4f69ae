/*
 * Builds the outgoing requests for the inbox composer on each channel (iMessage, WhatsApp, Slack,
 * LinkedIn, website chat, X and email), plus GIF search, video clip uploads and follow-ups. Each
 * method builds a JSON map or multipart form from the conversation, thread and files, posts it
 * through Api, and many turn a false `success` or `ok`, or a missing key, into an Api.Failure.
 * Media that a send must reference is uploaded first, and its server path, media list or media id
 * is then passed into the send or schedule call. X calls go through an enqueue-then-poll tunnel,
 * so one call can take tens of seconds. The only shared state read is AppSession's workspace id
 * and coroutine scope.
 */
package company.thetool.everything.features.inbox

import android.net.Uri
import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Dates
import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.double_
import company.thetool.everything.data.htmlEntityDecoded
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.SlashLibrary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stateless holder of the composer's network calls, so every method can be called from any
 * coroutine without setup.
 */
object InboxComposerService {

    /**
     * Read fresh on each call, so a workspace switch applies to the next request; every caller
     * adds `workspaceId` only when this is non-null.
     */
    private fun getWs(): String? = AppSession.workspaceId

    // MARK: File transport

    /** Multipart upload authorized with the current access token. */
    suspend fun multipart(
        path: String,
        fields: List<Pair<String, String?>>,
        files: List<Pair<String, ComposerFile>>,
        onProgress: ((Float) -> Unit)? = null,
    ): JsonElement {
        // A missing token fails with status 401 before any network work starts.
        val token = Auth.accessToken() ?: throw Api.Failure(401, "Signed out")
        return withContext(Dispatchers.IO) {
            // Hands off to the token-taking overload on the IO dispatcher, so the blocking upload
            // never runs on the caller's thread.
            multipart(path, token, fields, files, onProgress)
        }
    }

    /** Throws when the JSON's `success` flag is false. */
    fun checkSuccess(j: JsonElement, fallback: String) {
        // Only an explicit `false` throws; a response with no `success` key passes. The failure
        // carries status 200 because the HTTP call itself succeeded.
        if (bool(j, "success") == false) throw Api.Failure(200, str(j, "error") ?: fallback)
    }

    /** ISO-8601 timestamp. */
    fun iso(i: Instant): String = Dates.iso(i)

    // MARK: GIF / meme search

    data class GiphyPage(val results: List<GiphyResult>, val hasMore: Boolean)

    /** Search GIFs, or memes when [memes] is on. */
    suspend fun gifs(query: String, memes: Boolean, cursor: Int): GiphyPage {
        // The query is URL-encoded once and used by both branches.
        val q = Uri.encode(query)
        // GIFs page by numeric offset, while memes page by an `after` cursor that is sent only
        // past the first page: cursor 0 sends no `after`, and cursor 24 sends `&after=24`.
        val j = if (!memes) {
            Api.getJson("/api/giphy/search?q=$q&limit=24&offset=$cursor")
        } else {
            val after = if (cursor > 0) "&after=$cursor" else ""
            Api.getJson("/api/memes/search?q=$q&limit=24$after")
        }
        // Entries that fail to decode are dropped one by one instead of failing the page, and a
        // missing `results` array gives an empty page.
        val results = arr(j, "results")?.mapNotNull {
            runCatching { AppJson.json.decodeFromJsonElement(GiphyResult.serializer(), it) }.getOrNull()
        } ?: emptyList()
        // A missing `hasMore` is treated as the end of the results.
        return GiphyPage(results, bool(j, "hasMore") ?: false)
    }

    /** Fetch a chosen GIF file as an upload-shaped file. */
    suspend fun downloadGif(g: GiphyResult): ComposerFile = withContext(Dispatchers.IO) {
        // Fully qualified so it calls the package-level function and not this member, which would
        // recurse.
        company.thetool.everything.features.inbox.downloadGif(g)
    }

    // MARK: Shared upload

    /** Upload a file to the generic messages/attachments endpoint and return its server path. */
    @Throws(Api.Failure::class)
    suspend fun uploadMessageAttachment(
        f: ComposerFile,
        onProgress: ((Float) -> Unit)?,
    ): String {
        // The filename goes both as a form field and inside the file part.
        val r = multipart(
            "/api/messages/attachments",
            listOf("filename" to f.filename),
            listOf("file" to f),
            onProgress,
        )
        // The caller needs the server path to attach the file later, so a response without
        // `storagePath` is a failure with status 0.
        return str(r, "storagePath") ?: throw Api.Failure(0, "Upload failed")
    }

    // MARK: iMessage

    suspend fun imessageSend(
        c: InboxConversation,
        text: String,
        paths: List<String>,
        durations: Map<String, Int?>,
    ) {
        // Only Api.Failure is caught. Any other exception passes through untouched.
        try {
            val body = mutableMapOf<String, Any?>(
                "conversationId" to c.conversationRef,
                "message" to text,
            )
            // Attachment keys are sent only when there are paths, so a text-only send carries no
            // empty lists.
            if (paths.isNotEmpty()) {
                body["attachmentPaths"] = paths
                body["attachmentDurations"] = durations
            }
            Api.postJson("/api/imessage/send", body)
        } catch (e: Api.Failure) {
            // A 409 is reworded for the user, and the status is kept so callers can still branch
            // on it. Every other failure is rethrown as it came.
            if (e.status == 409) {
                throw Api.Failure(e.status, "Your Mac helper is offline, so iMessage can't send right now.")
            }
            throw e
        }
    }

    /**
     * Scheduling uses the generic messages endpoint with `channel` set, not the iMessage send
     * endpoint, and returns the server's warnings as plain strings.
     */
    suspend fun imessageSchedule(
        c: InboxConversation,
        text: String,
        at: Instant,
        paths: List<String>,
        durations: Map<String, Int?>,
    ): List<String> {
        val body = mutableMapOf<String, Any?>(
            "text" to text,
            "conversationId" to c.conversationRef,
            "channel" to "imessage",
            "scheduledAt" to iso(at),
        )
        if (paths.isNotEmpty()) {
            body["attachmentPaths"] = paths
            body["attachmentDurations"] = durations
        }
        val j = Api.postJson("/api/messages/send", body)
        // Non-primitive warning entries are skipped, and a missing `warnings` array yields an
        // empty list.
        return arr(j, "warnings")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    }

    // MARK: WhatsApp / Slack

    suspend fun whatsappMedia(
        c: InboxConversation,
        f: ComposerFile,
        caption: String? = null,
        ptt: Boolean = false,
        asDocument: Boolean = false,
    ) {
        // The whole file is Base64-encoded into the JSON body, which is why this request gets a
        // 120-second timeout below.
        val body = mutableMapOf<String, Any?>(
            "phone" to "",
            "conversationId" to c.conversationRef,
            "data" to Base64.getEncoder().encodeToString(f.data),
            "mimetype" to f.mimeType,
        )
        // A voice note (`ptt`) goes without a filename, and any other media keeps it.
        if (!ptt) body["filename"] = f.filename
        // Empty and null captions are both left out.
        if (!caption.isNullOrEmpty()) body["caption"] = caption
        if (ptt) body["ptt"] = true
        // Clips too large for WhatsApp media go as a document.
        if (asDocument) body["asDocument"] = true
        // Optional ids are added only when present, so the server never receives null for them.
        c.contactId?.let { body["contactId"] = it }
        getWs()?.let { body["workspaceId"] = it }
        val r = Api.postJson("/api/whatsapp/send-media", body, timeoutSec = 120)
        checkSuccess(r, "Send failed on WhatsApp service")
    }

    /**
     * As with the media send, a response whose `success` is false throws with the server's `error`
     * or the fallback text.
     */
    suspend fun whatsappText(c: InboxConversation, text: String) {
        val body = mutableMapOf<String, Any?>(
            "conversationId" to c.conversationRef,
            "message" to text,
        )
        c.contactId?.let { body["contactId"] = it }
        getWs()?.let { body["workspaceId"] = it }
        val r = Api.postJson("/api/whatsapp/send", body)
        checkSuccess(r, "Failed to send")
    }

    /**
     * The scheduled text goes under `content`, while the immediate send above uses `message`.
     */
    suspend fun whatsappSchedule(c: InboxConversation, text: String, at: Instant) {
        val body = mutableMapOf<String, Any?>(
            "conversationId" to c.conversationRef,
            "content" to text,
            "scheduledAt" to iso(at),
        )
        c.contactId?.let { body["contactId"] = it }
        getWs()?.let { body["workspaceId"] = it }
        val r = Api.postJson("/api/whatsapp/schedule", body)
        checkSuccess(r, "Failed to schedule")
    }

    /**
     * The response is not inspected. Only a failure thrown by the upload itself reaches the
     * caller.
     */
    suspend fun slackMedia(c: InboxConversation, f: ComposerFile) {
        val fields = mutableListOf("conversationId" to c.conversationRef)
        getWs()?.let { fields.add("workspaceId" to it) }
        multipart("/api/slack/send-media", fields, listOf("file" to f))
    }

    /**
     * Slack sends carry no contact id, only the conversation and the optional workspace.
     */
    suspend fun slackText(c: InboxConversation, text: String) {
        val body = mutableMapOf<String, Any?>(
            "conversationId" to c.conversationRef,
            "text" to text,
        )
        getWs()?.let { body["workspaceId"] = it }
        val r = Api.postJson("/api/slack/send", body)
        checkSuccess(r, "Failed to send message")
    }

    // MARK: LinkedIn

    suspend fun linkedinSchedule(
        c: InboxConversation,
        thread: InboxThread,
        text: String,
        at: Instant,
        files: List<ComposerFile>,
    ) {
        // Stays null when there are no files, so the schedule body then has no `mediaFiles` key.
        var mediaFiles: JsonElement? = null
        if (files.isNotEmpty()) {
            val u = multipart(
                "/api/linkedin/schedule/upload-media",
                emptyList(),
                files.map { "files" to it },
            )
            // Both a true `success` and a `files` array are required before scheduling. The
            // uploaded-file list is passed on unchanged as `mediaFiles`.
            if (bool(u, "success") != true || arr(u, "files") == null) {
                throw Api.Failure(0, str(u, "error") ?: "Failed to upload media")
            }
            mediaFiles = arr(u, "files")
        }
        val body = mutableMapOf<String, Any?>(
            "content" to text,
            "scheduledAt" to iso(at),
            "conversationDbId" to c.conversationRef,
        )
        getWs()?.let { body["workspaceId"] = it }
        c.contactId?.let { body["contactId"] = it }
        (thread.context["profileUrn"] as? String)?.let { body["profileUrn"] = it }
        // Put in directly, unlike `profileUrn`, so the key is present even when the thread context
        // has no value (it then maps to null).
        body["linkedinConversationId"] = thread.context["linkedinConversationId"]
        mediaFiles?.let { body["mediaFiles"] = it }
        val r = Api.postJson("/api/linkedin/schedule", body)
        checkSuccess(r, "Failed to schedule")
    }

    // MARK: Website chat

    /** Upload a chat media file, returning the server-built media object. */
    suspend fun websiteChatUpload(f: ComposerFile): Map<String, Any> {
        // Only `url` is required. The media type defaults to "file", and the filename falls back
        // to the local file's name.
        val j = multipart("/api/website-chat/upload", emptyList(), listOf("file" to f))
        val url = str(j, "url") ?: throw Api.Failure(0, "Upload failed")
        val map = mutableMapOf<String, Any>(
            "type" to (str(j, "mediaType") ?: "file"),
            "url" to url,
            "filename" to (str(j, "filename") ?: f.filename),
        )
        // Dimensions are copied only when the server returns them as numbers.
        double_(j, "width")?.let { map["width"] = it }
        double_(j, "height")?.let { map["height"] = it }
        return map
    }

    /**
     * The conversation ref is placed in the URL path, and `media` is omitted for text-only posts.
     */
    suspend fun websiteChatPost(c: InboxConversation, content: String, media: Map<String, Any>?) {
        val body = mutableMapOf<String, Any?>("content" to content)
        media?.let { body["media"] = it }
        Api.postJson("/api/website-chat/conversations/${c.conversationRef}/messages", body)
    }

    // MARK: Video clips

    data class UploadedVideo(val id: String, val shareUrl: String, val previewUrl: String)

    /** Upload as a new video and build its share links. */
    suspend fun uploadVideo(f: ComposerFile): UploadedVideo {
        /**
         * The title is "Video " plus today's date as day/month/year in the device's time zone.
         */
        val fields = mutableListOf(
            "title" to "Video " + DateTimeFormatter.ofPattern("dd/MM/yyyy").format(Instant.now().atZone(ZoneId.systemDefault())),
        )
        /**
         * The duration is sent as decimal text only when the file knows it.
         */
        f.durationMs?.let { fields.add("duration_ms" to it.toString()) }
        val j = multipart("/api/videos/upload", fields, listOf("file" to f))
        val video = obj(j, "video")
        /**
         * The share token is what both links are built from, so its absence fails the upload,
         * using the server's `message` when there is one.
         */
        val token = str(video, "share_token")
            ?: throw Api.Failure(0, str(j, "message") ?: "Upload failed")
        /**
         * A missing id becomes an empty string. The follow-up call below is then skipped, and the
         * returned `id` is empty.
         */
        val videoId = str(video, "id") ?: ""
        val shareOrigin = videoShareOrigin()
        if (videoId.isNotEmpty()) {
            // Launched on the session scope and not awaited, so the links return at once and the
            // follow-up keeps running after this call returns.
            AppSession.scope.launch { uploadVideo(videoId) }
        }
        /**
         * The preview URL adds the current milliseconds as `v`, so each upload gets a distinct
         * preview URL.
         */
        return UploadedVideo(
            id = videoId,
            shareUrl = "$shareOrigin/watch/$token",
            previewUrl = "$shareOrigin/api/videos/share/$token/preview?v=${System.currentTimeMillis()}",
        )
    }

    /** Origin for public watch links. */
    suspend fun videoShareOrigin(): String = SlashLibrary.videoShareOrigin()

    // MARK: X (Twitter) — action-queue tunnel

    /** Queue an X action for a browser session and poll for its result. */
    suspend fun xAction(
        action: String,
        args: Map<String, Any>,
        timeoutMs: Long = 45_000,
    ): JsonElement {
        // An enqueue error is folded into the same `ok`/`error` JSON shape as an action result, so
        // callers only ever check `ok`.
        val enq = runCatching {
            Api.postJson("/api/x/tunnel", mapOf("action" to action, "args" to args))
        }.getOrNull()
        val id = str(enq, "id") ?: return AppJson.encodeAny(mapOf("ok" to false, "error" to "Enqueue failed"))
        val deadline = System.currentTimeMillis() + timeoutMs
        // Polls every 1.5 s until the deadline. With the default 45,000 ms that is about 30 polls.
        // Failed polls and statuses other than the three below just wait for the next round.
        while (System.currentTimeMillis() < deadline) {
            delay(1_500)
            val poll = runCatching { Api.getJson("/api/x/tunnel?id=$id", reportOutage = true) }.getOrNull()
                ?: continue
            when (val status = str(poll, "status")) {
                "completed" -> {
                    // The action's own result is returned as is, so its `ok` and `error` fields
                    // reach the caller directly.
                    return obj(poll, "result") ?: AppJson.encodeAny(mapOf("ok" to true))
                }
                "failed", "skipped" -> {
                    return obj(poll, "result") ?: AppJson.encodeAny(
                        mapOf("ok" to false, "error" to (str(poll, "error") ?: "Action $status"))
                    )
                }
            }
        }
        // Reached only when no poll saw a finished status before the deadline.
        return AppJson.encodeAny(
            mapOf("ok" to false, "error" to "Timed out waiting for a browser session to run this")
        )
    }

    /** Chunked init → append → finalize for X DM media; returns the media_id. */
    suspend fun xUploadDmMedia(f: ComposerFile): String {
        // The GIF test comes first, so a GIF maps to dm_gif before the general image check.
        val category = when {
            f.mimeType == "image/gif" -> "dm_gif"
            f.isImage -> "dm_image"
            f.isVideo -> "dm_video"
            else -> throw Api.Failure(0, "Only images, GIFs and videos can be sent on X")
        }
        // Each category maps to its limit in MiB and the label shown to the user. The `!!` holds
        // because `category` can only be one of these three keys.
        val cap = mapOf("dm_image" to (5 to "5MB"), "dm_gif" to (15 to "15MB"), "dm_video" to (512 to "512MB"))[category]!!
        // The limit is in binary megabytes: an image of 6,000,000 bytes is over 5 × 1,048,576 =
        // 5,242,880 and is rejected.
        if (f.data.size > cap.first * 1_048_576) throw Api.Failure(0, "File is too large. X allows up to ${cap.second} here")
        if (f.data.isEmpty()) throw Api.Failure(0, "File is empty")

        val init = xAction("x_upload_dm_media_init", mapOf(
            "total_bytes" to f.data.size, "media_type" to f.mimeType, "media_category" to category))
        // The media id comes from the init result's `data`, and upload stops unless both `ok` is
        // true and an id came back.
        val mediaId = str(obj(init, "data"), "media_id")
        if (bool(init, "ok") != true || mediaId == null) {
            throw Api.Failure(0, str(init, "error") ?: "Media upload failed to start")
        }
        // An optional upload host from init; it is forwarded on every append and on finalize only
        // when present.
        val host = str(obj(init, "data"), "host")

        val chunk = 1_048_576
        var index = 0
        var offset = 0
        // Sends 1 MiB segments numbered from 0. A 2.5 MiB file goes as segments 0, 1 and 2, the
        // last holding 0.5 MiB. `minOf` trims the final slice, and the overshooting offset then
        // ends the loop.
        while (offset < f.data.size) {
            val part = f.data.copyOfRange(offset, minOf(offset + chunk, f.data.size))
            val res = xAction("x_upload_dm_media_append", buildMap {
                put("media_id", mediaId); put("segment_index", index)
                put("data", Base64.getEncoder().encodeToString(part))
                if (host != null) put("host", host)
            }, 60_000)
            // Any failed segment stops the upload, and the message counts from 1 for the user.
            if (bool(res, "ok") != true) {
                throw Api.Failure(0, str(res, "error") ?: "Upload failed at chunk ${index + 1}")
            }
            index += 1; offset += chunk
        }
        // Finalize gets the longest wait (150 s), and the media id is returned only after it
        // reports `ok`.
        val fin = xAction("x_upload_dm_media_finalize", buildMap {
            put("media_id", mediaId); if (host != null) put("host", host)
        }, 150_000)
        if (bool(fin, "ok") != true) {
            throw Api.Failure(0, str(fin, "error") ?: "Media upload failed to finalize")
        }
        return mediaId
    }

    /**
     * `media_id` is included only when media was uploaded first through xUploadDmMedia.
     */
    suspend fun xSendDm(xConversationId: String, text: String, mediaId: String?) {
        val r = xAction("x_send_dm", buildMap {
            put("conversation_id", xConversationId)
            put("text", text)
            if (mediaId != null) put("media_id", mediaId)
        }, 60_000)
        if (bool(r, "ok") != true) throw Api.Failure(0, str(r, "error") ?: "Couldn't send on X")
    }

    // MARK: Email (Gmail + Outlook)

    data class EmailReply(
        val to: List<String>,
        val cc: List<String>,
        val html: String,
        val attachments: List<ComposerFile>,
    )

    /**
     * Builds the shared reply fields for Gmail and Outlook, used both as a JSON body and, through
     * formFields, as multipart fields.
     */
    private fun emailParts(
        c: InboxConversation,
        thread: InboxThread,
        reply: EmailReply,
    ): Map<String, Any> {
        val outlook = c.emailProvider == "outlook"
        /**
         * Entities in the stored subject are decoded first. The "Re:" test is exact and
         * case-sensitive: "Hello" becomes "Re: Hello", and "Re: Hello" stays as it is.
         */
        val subject = (thread.subject ?: "").htmlEntityDecoded()
        val reSubject = if (subject.startsWith("Re:")) subject else "Re: $subject"
        val map = mutableMapOf<String, Any>(
            "to" to reply.to,
            "subject" to reSubject,
            "content" to reply.html.ifEmpty { "<p><br></p>" },
        )
        /**
         * Outlook threads by the conversation ref, while Gmail prefers the thread context's
         * `threadId` and falls back to the conversation ref.
         */
        map["threadId"] = if (outlook) c.conversationRef else (thread.context["threadId"] as? String ?: c.conversationRef)
        if (reply.cc.isNotEmpty()) map["cc"] = reply.cc
        // In-Reply-To / References from the latest received message, else the latest one.
        val last = thread.emailMessages.lastOrNull { it.isSent != true } ?: thread.emailMessages.lastOrNull()
        /**
         * Message ids get angle brackets when they lack them ("abc@x" becomes "<abc@x>"), and the
         * same value fills both headers. An empty or missing id leaves both headers out.
         */
        last?.messageId?.takeIf { it.isNotEmpty() }?.let { mid ->
            val wrapped = if (mid.startsWith("<")) mid else "<$mid>"
            map["inReplyTo"] = wrapped
            map["references"] = wrapped
        }
        /**
         * The account id is sent only for Gmail.
         */
        if (!outlook) (thread.context["accountId"] as? String)?.let { map["accountId"] = it }
        c.contactId?.let { map["contactId"] = it }
        return map
    }

    /** Mixed-value part map → multipart string fields (lists JSON-encoded, other values dropped). */
    private fun formFields(p: Map<String, Any>): List<Pair<String, String?>> =
        p.mapNotNull { (k, v) ->
            when (v) {
                is String -> k to v
                is List<*> -> k to AppJson.encodeAny(v).toString()
                else -> null
            }
        }

    /**
     * Both paths post to the same endpoint: JSON when there are no attachments, otherwise
     * multipart with one `attachments` part per file.
     */
    suspend fun emailSend(c: InboxConversation, thread: InboxThread, reply: EmailReply) {
        val base = if (c.emailProvider == "outlook") "/api/outlook" else "/api/gmail"
        val parts = emailParts(c, thread, reply)
        if (reply.attachments.isEmpty()) {
            Api.postJson("$base/send", parts)
        } else {
            multipart("$base/send", formFields(parts), reply.attachments.map { "attachments" to it })
        }
    }

    /**
     * Outlook is rejected before any request. Gmail scheduling always goes as multipart, even with
     * no attachments.
     */
    @Throws(Api.Failure::class)
    suspend fun emailSchedule(
        c: InboxConversation,
        thread: InboxThread,
        reply: EmailReply,
        at: Instant,
    ) {
        if (c.emailProvider == "outlook") {
            throw Api.Failure(0, "Scheduled send is not available for Outlook yet")
        }
        // `scheduledAt` is added as a string, so formFields keeps it.
        val parts = emailParts(c, thread, reply) + ("scheduledAt" to iso(at))
        multipart(
            "/api/gmail/schedule",
            formFields(parts),
            reply.attachments.map { "attachments" to it },
        )
    }

    /** Send a new Gmail message; the body text is formatted with [InboxFormat.html]. */
    suspend fun composeEmail(
        to: List<String>,
        cc: List<String>,
        subject: String,
        text: String,
        contactId: String? = null,
    ) {
        // Always goes through Gmail and carries no threading headers, since it starts a new
        // thread.
        val body = mutableMapOf<String, Any>("to" to to, "subject" to subject, "content" to InboxFormat.html(text))
        if (cc.isNotEmpty()) body["cc"] = cc
        contactId?.let { body["contactId"] = it }
        Api.postJson("/api/gmail/send", body)
    }

    // MARK: Follow-ups

    /** The follow-up armed on [conversationRef], if any. Lookup failures
     *  return null. */
    suspend fun followUp(channel: String, conversationRef: String): MessageFollowUp? = runCatching {
        // Only the conversation ref is URL-encoded here. Any network or decode error, and a
        // missing `follow_up`, all end as null.
        val j = Api.getJson(
            "/api/follow-ups?channel=$channel&conversation_ref=${Uri.encode(conversationRef)}",
            reportOutage = true,
        )
        obj(j, "follow_up")?.let { AppJson.json.decodeFromJsonElement(MessageFollowUp.serializer(), it) }
    }.getOrNull()

    /** Arm a follow-up of [taskType] on this conversation, due at [dueAt].
     *  Throws when the response carries no follow-up. */
    @Throws(Api.Failure::class)
    suspend fun armFollowUp(
        channel: String,
        conversationRef: String,
        emailProvider: String?,
        contactId: String?,
        taskType: String,
        dueAt: Instant,
    ): MessageFollowUp {
        // Null `email_provider` and `contact_id` values stay in the map and are sent as JSON
        // nulls, not left out.
        val body = mapOf(
            "channel" to channel,
            "conversation_ref" to conversationRef,
            "email_provider" to emailProvider,
            "contact_id" to contactId,
            "task_type" to taskType,
            "due_at" to iso(dueAt),
        )
        val j = Api.postJson("/api/follow-ups", body)
        // A response without a `follow_up` object throws, so a returned value always comes from
        // the server.
        return obj(j, "follow_up")
            ?.let { AppJson.json.decodeFromJsonElement(MessageFollowUp.serializer(), it) }
            ?: throw Api.Failure(0, "Could not set the follow-up")
    }

    /** Remove a follow-up by id. */
    suspend fun removeFollowUp(id: String) {
        // The id is URL-encoded into the query. No result is read, and only a thrown failure
        // signals an error.
        Api.deleteJson("/api/follow-ups?id=${Uri.encode(id)}")
    }
}
