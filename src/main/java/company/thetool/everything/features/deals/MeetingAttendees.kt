package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import company.thetool.everything.features.records.id
import kotlinx.serialization.json.JsonObject

/**
 * Attendees of meeting [m], organizer first. The `contacts(image_url)` embed brings along the image
 * of each attendee's linked contact.
 */
internal suspend fun meetingAttendees(m: JsonObject): List<JsonObject> = RecordsService.rows(
    Db.from("meeting_attendees")
        .select("name, email, contacts(image_url)")
        .eq("meeting_id", m.id)
        .order("is_organizer", false)
)
