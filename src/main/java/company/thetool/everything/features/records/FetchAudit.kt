/*
 * Fetches one entity's audit record; a thrown error or a non-object result yields null.
 */
package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonObject

private suspend fun fetchAudit(entity: String, entityId: String): JsonObject? =
    runCatching {
        RecordsService.get("/api/audit?entityType=$entity&entityId=$entityId")
    }.getOrNull() as? JsonObject
