package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import kotlinx.serialization.json.JsonObject

/**
 * The latest meeting of [dealId] that started before [now] and wasn't cancelled, selecting the
 * caller's columns [cols]. At most one row.
 */
internal suspend fun pastMeetingRows(cols: String, dealId: String, now: String): List<JsonObject> =
    RecordsService.rows(
        Db.from("meetings")
            .select(cols)
            .eq("deal_id", dealId)
            .lt("start_at", now)
            .neq("status", "cancelled")
            .order("start_at", false)
            .limit(1)
    )
