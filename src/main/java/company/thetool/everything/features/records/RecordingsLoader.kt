/*
 * Fetches the video recordings filed under a contact entity, yielding null whenever the request
 * throws.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

suspend fun RecordingsLoader(contactId: String): JsonElement? =
    runCatching {
        RecordsService.get("/api/videos/recordings?entityType=contact&entityId=$contactId")
    }.getOrNull()
