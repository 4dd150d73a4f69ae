package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

/**
 * Support tickets matching the filter, limit 50, newest activity first.
 */
internal suspend fun ticketRows(model: RecordDetailModel, ticketFilter: String): List<JsonObject> =
    model.svc.rows(
        Db.from("support_tickets")
            .select(
                "id, subject, stage, priority, source, created_at, last_activity_at, " +
                    "requester:contacts(id,name,image_url,email), company:companies(id,name,logo_url,domain)",
            )
            .or(ticketFilter)
            .order("last_activity_at", ascending = false)
            .limit(50),
    )
