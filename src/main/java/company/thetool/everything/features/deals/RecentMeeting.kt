package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import company.thetool.everything.features.records.id
import company.thetool.everything.features.records.row
import company.thetool.everything.features.records.text
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The deal's meeting: it prefers the nearest upcoming meeting and only falls
 * back to the most recent past one, so a logged or overdue meeting still shows
 * when nothing is booked ahead. The attendees carry avatars from their linked
 * contact.
 */
suspend fun recentMeeting(dealId: String): DealMeeting? = coroutineScope {
    // One instant bounds both queries, so a meeting starting exactly now counts as upcoming (gte)
    // and is never picked by both (lt).
    val now = Instant.now().toString()
    val cols = "id, title, start_at, end_at, status, notes, meeting_url, calendar_event_id"

    // Fetch the next upcoming meeting and the latest past one concurrently,
    // then prefer the booked upcoming. Both are already sorted, so the first
    // row is the right pick.
    val upcomingJob = async {
        DealsService.safe {
            RecordsService.rows(
                Db.from("meetings").select(cols)
                    .eq("deal_id", dealId).gte("start_at", now).neq("status", "cancelled")
                    .order("start_at")
                    .limit(1)
            )
        }?.firstOrNull()
    }
    // Unlike the upcoming query, this one keeps cancelled meetings, so a cancelled past meeting
    // can still be returned.
    val pastJob = async {
        DealsService.safe {
            RecordsService.rows(
                Db.from("meetings").select(cols)
                    .eq("deal_id", dealId).lt("start_at", now)
                    .order("start_at", false)
                    .limit(1)
            )
        }?.firstOrNull()
    }
    // If the upcoming lookup comes back empty or null, the past one is used; with neither, the
    // deal has no meeting.
    val m = upcomingJob.await() ?: pastJob.await() ?: return@coroutineScope null

    // Attendees eagerly join their contact for the avatar. Only called when a
    // meeting exists, so deals without one pay nothing for it.
    val attendees = DealsService.safe { meetingAttendees(m) } ?: emptyList()

    // An attendee with no name or email is labelled with an empty string.
    DealMeeting(
        m.id,
        m.text("title"),
        m.text("start_at"),
        m.text("end_at"),
        m.text("status"),
        m.text("notes"),
        m.text("meeting_url"),
        attendees.map { a -> (a.text("name") ?: a.text("email") ?: "") to a.row("contacts")?.text("image_url") },
    )
}
