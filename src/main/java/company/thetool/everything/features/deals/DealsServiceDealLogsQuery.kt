package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService

import kotlinx.serialization.json.JsonObject

/** Activity logs for this deal, newest first. */
internal suspend fun queryDealLogs(id: String): List<JsonObject> =
    RecordsService.rows(
        Db.from("activity_logs").select("*").eq("entity_type", "deal").eq("entity_id", id)
            .order("created_at", ascending = false)
            .limit(100),
    )
