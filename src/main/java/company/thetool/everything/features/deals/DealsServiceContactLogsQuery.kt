package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService

import kotlinx.serialization.json.JsonObject

/** Activity logs on any of the deal's contacts — flat IN query. */
internal suspend fun queryContactLogs(contactIds: List<String>): List<JsonObject> =
    RecordsService.rows(
        Db.from("activity_logs").select("*").eq("entity_type", "contact")
            .`in`("entity_id", contactIds)
            .order("created_at", ascending = false)
            .limit(100),
    )
