package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api
import kotlinx.coroutines.flow.MutableStateFlow

/** A phone-messaging backend call the server refused. */
sealed class PhoneMsgError(message: String) : Exception(message) {
    /** HTTP 402: the workspace's plan doesn't cover the call. */
    class PaymentRequired(message: String) : PhoneMsgError(message)
}

/** What the plan covers, as last told by the server; null until known again. */
object Entitlement {
    val paid = MutableStateFlow<Boolean?>(null)

    /** A 402 answer: the cached entitlement no longer holds. */
    fun invalidate() { paid.value = false }
}

/** Inbox row writes by id (feed rows), through the product API. */
object PhoneMsgBackend {
    private suspend fun <T> call(block: suspend () -> T): T = try { block() } catch (e: Api.Failure) {
        if (e.status == 402) throw PhoneMsgError.PaymentRequired(e.message ?: "Payment required") else throw e
    }

    suspend fun inboxSetEmailMeta(providerId: String, isStarred: Boolean? = null, isUnread: Boolean? = null) = call {
        isStarred?.let { Api.postJson("/api/gmail/threads/bulk", mapOf("threadIds" to listOf(providerId), "action" to if (it) "star" else "unstar")) }
        isUnread?.let { Api.postJson("/api/gmail/threads/bulk", mapOf("threadIds" to listOf(providerId), "action" to if (it) "mark_unread" else "mark_read")) }
    }

    suspend fun inboxSetStarred(conversationId: String, starred: Boolean) = call {
        Api.postJson("/api/inbox/star", mapOf("conversationIds" to listOf(conversationId), "starred" to starred))
    }

    suspend fun inboxMarkRead(conversationId: String, read: Boolean) = call {
        Api.postJson("/api/inbox/mark-read", mapOf("conversationId" to conversationId, "is_read" to read))
    }

    suspend fun inboxArchive(providerId: String, archive: Boolean, messageIds: List<String>? = null) = call {
        Api.postJson("/api/gmail/threads/bulk", buildMap {
            put("threadIds", listOf(providerId)); put("action", if (archive) "archive" else "move_to_inbox")
            messageIds?.let { put("messageIds", it) }
        })
    }

    suspend fun inboxSetTags(providerId: String, addTags: List<InboxTag>, removeTagIds: List<String>, messageIds: List<String>? = null) = call {
        for (t in addTags) Api.postJson("/api/gmail/tags/threads", mapOf("threadIds" to listOf(providerId), "tagId" to t.id))
        for (id in removeTagIds) Api.deleteJson("/api/gmail/tags/threads", mapOf("threadIds" to listOf(providerId), "tagId" to id))
        messageIds
    }
}
