package company.thetool.everything.features.inbox

import company.thetool.everything.api.Api

/**
 * POSTs /api/whatsapp/played to mark this voice note played. Best-effort:
 * every failure is swallowed.
 */
internal suspend fun markMessagePlayed(id: String) {
    // Body is {"messageId": id}; the response and any exception are discarded.
    runCatching { Api.postJson("/api/whatsapp/played", mapOf("messageId" to id)) }
}
