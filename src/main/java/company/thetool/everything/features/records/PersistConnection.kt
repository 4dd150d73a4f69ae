package company.thetool.everything.features.records

import kotlinx.serialization.json.JsonElement

// ── LinkedIn connect/persist ──

internal suspend fun RecordDetailModel.persistConnection(urn: String): JsonElement = svc.post(
    "/api/linkedin/connect/persist",
    mapOf(
        "profileUrn" to urn, "contactId" to id, "workspaceId" to (workspaceId ?: ""),
        "status" to if (linkedInStatus != "connected") "pending" else "connected",
        "customMessage" to null,
    ),
)
