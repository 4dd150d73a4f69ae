/*
 * Carries out LinkedIn messaging writes by building Voyager URLs and JSON bodies and handing them
 * to LinkedInPhone, which performs them from the phone. Most operations first ask
 * LinkedInPhone.mailboxUrn() for the signed-in mailbox, then use it to turn conversation IDs into
 * conversation URNs and bare message URNs into the dash form through messageDashUrn. Mark-read,
 * react, edit and recall report success as a Boolean. The inline-reply path of sendMessage throws
 * LinkedInPhone.Failure instead and returns the mailbox URN, which the caller can hand to
 * persistSent to record the message on the server. The object holds only constants, so no state
 * carries over between calls.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api
import company.thetool.everything.data.Dates
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * LinkedIn *write* operations made from the phone with its own cookies: send,
 * reply, react, edit, recall, mark-read.
 */
object InboxLinkedIn {

    private const val API = "https://www.linkedin.com/voyager/api"
    /**
     * Base for every message write below; each call appends either ?action=name or a
     * Rest.li-encoded message key.
     */
    private const val MESSAGES = "https://www.linkedin.com/voyager/api/voyagerMessagingDashMessengerMessages"

    /** Turns a bare `urn:li:messagingMessage:id` into the dash form
     *  `urn:li:msg_message:(mailbox,id)`; anything else, or a missing
     *  mailbox, passes through unchanged. */
    fun messageDashUrn(urn: String, mailbox: String?): String =
        if (mailbox == null || urn.startsWith("urn:li:msg_message:")) urn
        else if (urn.startsWith("urn:li:messagingMessage:"))
            "urn:li:msg_message:($mailbox,${urn.removePrefix("urn:li:messagingMessage:")})"
        else urn

    /** Mark a LinkedIn thread read on the phone. Returns whether the phone
     *  confirmed. */
    suspend fun markConversationRead(conversationId: String): Boolean {
        // With no resolvable mailbox this returns false without sending anything, so the caller
        // cannot tell a missing session from a rejected request.
        val mailboxUrn = LinkedInPhone.mailboxUrn() ?: return false
        val conversationUrn = LinkedInVoyager.conversationUrn(conversationId, mailboxUrn)
        // The URL names the conversation by its Rest.li-encoded URN, while the body keys the patch
        // by the raw URN; both must refer to the same conversation.
        val encoded = LinkedInVoyager.restli(conversationUrn)
        val r = LinkedInPhone.call(LinkedInVoyager.Request(
            "$API/voyagerMessagingDashMessengerConversations?ids=List($encoded)",
            "POST",
            JSONObject().put("entities", JSONObject().put(conversationUrn,
                JSONObject().put("patch", JSONObject().put("\$set", JSONObject().put("read", true))))).toString(),
            contentType = "text/plain;charset=UTF-8"
        ))
        return r.ok
    }

    /** Replies are sent from the phone only, and are refused when the account
     *  signed in here isn't allowed to send. */
    suspend fun sendMessage(text: String, linkedinConversationId: String?, recipientUrn: String?, replyTo: InboxMessage?): String? {
        // Only a reply that has both a quoted message and a conversation ID takes this path; every
        // other send is delegated at the end, and its result is returned as is.
        if (replyTo != null && linkedinConversationId != null) {
            // LinkedIn reply: inline the quoted message as a replied-message render-content
            // union on a regular send.
            if (!LinkedInPhone.isConnected()) throw LinkedInPhone.Failure("No LinkedIn cookies on this phone")
            val mailboxUrn = LinkedInPhone.mailboxUrn()
                ?: throw LinkedInPhone.Failure("Could not resolve mailbox URN")
            if (!LinkedInPhone.sendAllowed(mailboxUrn)) {
                throw LinkedInPhone.Failure("This phone is signed in to a LinkedIn account that isn't enabled for messaging in everything. Sign in with your synced account, or allow this one under Settings > LinkedIn.")
            }
            val conversationUrn = LinkedInVoyager.conversationUrn(linkedinConversationId, mailboxUrn)
            val renderContentUnions = JSONArray()
            val repliedExternalId = replyTo.externalTs
            val senderRaw = replyTo.replyRef["senderUrn"]
            // If the quoted message lacks externalTs or a senderUrn, the unions array stays empty
            // and the reply goes out without a quote.
            if (repliedExternalId != null && senderRaw != null) {
                // Normalises a bare participant id, so "ABC" becomes
                // "urn:li:msg_messagingParticipant:ABC".
                val senderUrn = if (senderRaw.startsWith("urn:li:msg_messagingParticipant:")) senderRaw else "urn:li:msg_messagingParticipant:$senderRaw"
                // An unparsable or missing sentAt is sent as 0 rather than failing the send.
                val sentAtMs = Dates.parse(replyTo.sentAt)?.toEpochMilli() ?: 0L
                renderContentUnions.put(JSONObject().put("repliedMessageContent", JSONObject()
                    .put("originalSenderUrn", senderUrn)
                    .put("originalSendAt", sentAtMs)
                    .put("originalMessageUrn", messageDashUrn(repliedExternalId, mailboxUrn))
                    .put("messageBody", JSONObject()
                        .put("_type", "com.linkedin.pemberly.text.AttributedText")
                        .put("attributes", JSONArray())
                        .put("text", replyTo.text)
                        .put("_recipeType", "com.linkedin.1ea7e24db829a1347b841f2dd496da36"))))
            }
            // Each call gets a fresh lowercase random originToken, and
            // dedupeByClientGeneratedToken is sent as false.
            val message = JSONObject()
                .put("body", JSONObject().put("attributes", JSONArray()).put("text", text))
                .put("originToken", UUID.randomUUID().toString().lowercase())
                .put("renderContentUnions", renderContentUnions)
                .put("conversationUrn", conversationUrn)
            val payload = JSONObject()
                .put("message", message)
                .put("mailboxUrn", mailboxUrn)
                .put("trackingId", LinkedInVoyager.trackingId())
                .put("dedupeByClientGeneratedToken", false)
            val r = LinkedInPhone.write(LinkedInVoyager.Request(
                "$MESSAGES?action=createMessage",
                "POST", payload.toString(), contentType = "application/json"))
            // Without an error text the failure reads like "HTTP 500", using the response status.
            if (!r.ok) throw LinkedInPhone.Failure(r.error ?: "HTTP ${r.status}")
            // Returned so the caller can pass the same mailbox to persistSent.
            return mailboxUrn
        }
        return LinkedInPhone.sendMessage(text, linkedinConversationId, recipientUrn)
    }

    /** Record a just-sent message on the server. Up to three attempts, waiting
     *  1s, 2s, then 3s after each failure; 4xx responses end it at once. */
    suspend fun persistSent(conversationId: String, text: String, mailboxUrn: String) {
        // Built once before the loop, so every attempt carries the same id, shaped like
        // "outbound-<millis>-<six hex chars>".
        val clientMessageId = "outbound-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6).lowercase()}"
        repeat(3) { attempt ->
            try {
                Api.postJson("/api/linkedin/messaging/persist-sent", mapOf(
                    "conversationId" to conversationId,
                    "clientMessageId" to clientMessageId,
                    "text" to text,
                    "mailboxUrn" to mailboxUrn
                ))
                return
            } catch (e: Api.Failure) {
                // A 4xx won't change on retry; only other failures are repeated.
                if (e.status in 400..499) return
            }
            // Delay grows with the attempt: 1000 ms after attempt 0, 2000 ms after 1, 3000 ms
            // after 2. The last wait still happens after the final failure, and then the function
            // returns without throwing; exceptions other than Api.Failure are not caught and
            // escape at once.
            delay(1000L * (attempt + 1))
        }
    }

    suspend fun reactToMessage(rawUrn: String, emoji: String, remove: Boolean, conversationId: String?): Boolean {
        // May be null; messageDashUrn then passes rawUrn through unchanged and the body holds only
        // messageUrn and emoji.
        val mailboxUrn = LinkedInPhone.mailboxUrn()
        val payload = JSONObject()
            .put("messageUrn", messageDashUrn(rawUrn, mailboxUrn))
            .put("emoji", emoji)
        // Reacting also sends mailboxUrn (and conversationUrn when known); unreacting doesn't.
        if (!remove && mailboxUrn != null) {
            payload.put("mailboxUrn", mailboxUrn)
            if (conversationId != null) payload.put("conversationUrn", LinkedInVoyager.conversationUrn(conversationId, mailboxUrn))
        }
        // The remove flag picks the action name, so one request shape serves both react and
        // unreact.
        val r = LinkedInPhone.write(LinkedInVoyager.Request(
            "$MESSAGES?action=${if (remove) "unreactWithEmoji" else "reactWithEmoji"}",
            "POST", payload.toString(), headers = mapOf("Accept" to "application/json"),
            contentType = "text/plain;charset=UTF-8"))
        return r.ok
    }

    suspend fun editMessage(rawUrn: String, text: String): Boolean {
        // A null mailbox leaves a bare messagingMessage URN unconverted in the URL key.
        val messageUrn = messageDashUrn(rawUrn, LinkedInPhone.mailboxUrn())
        // Rest.li partial update of the message resource, patching `body`.
        val r = LinkedInPhone.write(LinkedInVoyager.Request(
            "$MESSAGES/${LinkedInVoyager.restli(messageUrn)}",
            "POST",
            JSONObject().put("patch", JSONObject().put("\$set", JSONObject()
                .put("body", JSONObject().put("text", text).put("attributes", JSONArray())))).toString(),
            headers = mapOf("X-RestLi-Method" to "partial_update"), contentType = "application/json"))
        return r.ok
    }

    suspend fun recallMessage(rawUrn: String): Boolean {
        val mailboxUrn = LinkedInPhone.mailboxUrn()
        val payload = JSONObject().put("messageUrn", messageDashUrn(rawUrn, mailboxUrn))
        // Unlike unreacting, recall includes the mailbox whenever it is known.
        if (mailboxUrn != null) payload.put("mailboxUrn", mailboxUrn)
        val r = LinkedInPhone.write(LinkedInVoyager.Request(
            "$MESSAGES?action=recall",
            "POST", payload.toString(), headers = mapOf("X-RestLi-Method" to "action"),
            contentType = "application/json"))
        // Only the HTTP outcome is reported; the response body is not read.
        return r.ok
    }
}
