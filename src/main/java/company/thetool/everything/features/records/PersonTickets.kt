/*
 * Loads up to 50 support tickets requested by this record's contact, ordered by last_activity_at.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.personTickets(): List<JsonObject>? = safe {
    // Embeds the requester's contact and the ticket's company as nested objects holding only the
    // listed fields.
    svc.rows(
        Db.from("support_tickets")
            .select("id, subject, stage, priority, source, created_at, last_activity_at, " +
                "requester:contacts(id,name,image_url,email), " +
                "company:companies(id,name,logo_url,domain)")
            .eq("requester_contact_id", id)
            .order("last_activity_at", false)
            .limit(50),
    )
}
