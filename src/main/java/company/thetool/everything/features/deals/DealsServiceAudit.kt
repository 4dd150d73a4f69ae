package company.thetool.everything.features.deals

import company.thetool.everything.features.records.RecordsService

import kotlinx.serialization.json.JsonElement

/** Audit trail for a deal via the web API. */
internal suspend fun fetchAudit(dealId: String): JsonElement =
    RecordsService.get("/api/audit?entityType=deal&entityId=$dealId")
