/*
 * Fetches up to 100 inbox conversations linked to a contact, yielding null whenever the request
 * throws.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

suspend fun ConversationsLoader(contactId: String): JsonElement? =
    runCatching {
        RecordsService.get("/api/inbox/entity-conversations?contact_id=$contactId&limit=100")
    }.getOrNull()
