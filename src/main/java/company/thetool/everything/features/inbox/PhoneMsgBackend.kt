package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api

/** A phone-messaging backend call the server refused. */
sealed class PhoneMsgError(message: String) : Exception(message) {
    /** HTTP 402: the workspace's plan doesn't cover the call. */
    class PaymentRequired(message: String) : PhoneMsgError(message)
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

    suspend fun inboxMarkRead(conversationId: String, read: Boolean) = call {
        Api.postJson("/api/inbox/mark-read", mapOf("conversationId" to conversationId, "is_read" to read))
    }
}
