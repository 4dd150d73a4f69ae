/*
 * Fetches up to 100 call-history entries for a contact, yielding null whenever the request throws.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

suspend fun CallHistoryLoader(contactId: String): JsonElement? =
    runCatching {
        RecordsService.get("/api/twilio/call/history?contactId=$contactId&limit=100")
    }.getOrNull()
