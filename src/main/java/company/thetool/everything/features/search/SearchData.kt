package company.thetool.everything.features.search

import android.util.Base64
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Dates
import company.thetool.everything.data.Db
import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.obj
import company.thetool.everything.data.objects
import company.thetool.everything.data.oneOrFirst
import company.thetool.everything.data.str
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

/**
 * Remote lookups for the search screen: companies for result rows, recents
 * resolution, and the upcoming meetings.
 */
object SearchData {

    /** One attendee, with the matched contact when the attendee maps to one. */
    data class Attendee(
        val name: String?,
        val email: String?,
        val isOrganizer: Boolean,
        val contactId: String?,
        val contactName: String?,
    )

    /** A meeting with its attendees. */
    data class Meeting(
        val id: String,
        val title: String?,
        val startAt: String,
        val endAt: String?,
        val meetingUrl: String?,
        val calendarEventId: String?,
        val attendees: List<Attendee>,
    ) {
        /** The first non-organizer matched to a contact, else the first non-organizer. */
        val guest: Attendee?
            get() {
                val nonOrganizers = attendees.filterNot { it.isOrganizer }
                // An organizer is never the guest; this is null when every attendee is an
                // organizer.
                return nonOrganizers.firstOrNull { it.contactId != null } ?: nonOrganizers.firstOrNull()
            }

        /**
         * Empty strings fall through to the next source: contact name, then name, then email.
         */
        val guestName: String?
            get() = guest?.let { it.contactName?.ifEmpty { null } ?: it.name?.ifEmpty { null } ?: it.email?.ifEmpty { null } }

        /** "Today · <times>", "Tomorrow · <times>" or "<weekday>, <month day> · <times>". */
        val timeLine: String
            get() {
                // An unparseable start gives an empty line; an unparseable end drops only the
                // "–end" part.
                val start = Dates.parse(startAt) ?: return ""
                val times = Dates.time(start) + (Dates.parse(endAt)?.let { "–${Dates.time(it)}" } ?: "")
                val day = when {
                    Dates.isToday(start) -> "Today"
                    Dates.isTomorrow(start) -> "Tomorrow"
                    else -> "${Dates.weekday(start)}, ${Dates.monthDay(start)}"
                }
                return "$day · $times"
            }
    }

    /** The four soonest scheduled meetings within the next seven days,
     *  de-duplicated by calendar event id. A failed query yields an empty list. */
    suspend fun upcomingMeetings(): List<Meeting> {
        val now = Instant.now()
        val rows = runCatching {
            // The window starts at now, so a meeting that has already started is excluded even if
            // it is still running.
            Db.from("meetings")
                .select(
                    "id, title, start_at, end_at, meeting_url, calendar_event_id, " +
                        "attendees:meeting_attendees(name, email, is_organizer, " +
                        "contact:contacts(id, name))",
                )
                .gte("start_at", Dates.iso(now))
                .lte("start_at", Dates.iso(now.plus(7, ChronoUnit.DAYS)))
                .`in`("status", listOf("scheduled", "rescheduled"))
                .order("start_at", true)
                .limit(10)
                .execute()
                .array.objects()
        }.getOrDefault(emptyList())
        val seen = HashSet<String>()
        // Rows dropped here count against the limit of ten, so fewer than four meetings can come
        // back even when more exist.
        return rows.mapNotNull { row ->
            val id = row.str("id") ?: return@mapNotNull null
            val calendarEventId = row.str("calendar_event_id")
            // Keeps only the first row per calendar event id, and rows arrive in ascending start
            // time, so the earliest copy survives. Rows without a calendar event id are never
            // treated as duplicates.
            if (calendarEventId != null && !seen.add(calendarEventId)) return@mapNotNull null
            Meeting(
                id = id,
                title = row.str("title"),
                startAt = row.str("start_at") ?: return@mapNotNull null,
                endAt = row.str("end_at"),
                meetingUrl = row.str("meeting_url"),
                calendarEventId = calendarEventId,
                attendees = row.arr("attendees").objects().map { att ->
                    val contact = att.obj("contact")
                    Attendee(
                        name = att.str("name"),
                        email = att.str("email"),
                        isOrganizer = att.bool("is_organizer") == true,
                        contactId = contact.str("id"),
                        contactName = contact.str("name"),
                    )
                },
            )
        }.take(4)
    }

    /** Refreshes the stored recents entries, dropping those that no longer resolve. */
    suspend fun recents(local: List<SearchRecents.Entry>): List<SearchRecents.Entry> = coroutineScope {
        // Entries whose refresh returns null are dropped, and the order of the rest is kept.
        local.mapNotNull(SearchRecents.Entry::refresh)
    }

    /**
     * Fills in job title and company details on contact results that lack a
     * company name, looked up from `contacts`. A failed lookup leaves the
     * results unchanged.
     */
    suspend fun withCompanies(results: List<SearchResult>): List<SearchResult> {
        // Only contacts without a company name are looked up; if there are none, no query is sent.
        val missing = results.filter { it.type == "contact" && it.companyName.isNullOrEmpty() }.map { it.rawId }
        if (missing.isEmpty()) return results
        val byId = runCatching {
            Db.from("contacts")
                .select(CONTACT_COLS)
                .`in`("id", missing)
                .execute()
                .array.objects()
        }.getOrElse { if (it is CancellationException) throw it else emptyList() }
            .associateBy { c -> c.str("id") }
        return results.map { result ->
            val row = byId[result.rawId]
            val company = row?.get("company").oneOrFirst()
            // Contacts without a resolved company are returned unchanged, even when a job title
            // was found.
            if (result.type != "contact" || !result.companyName.isNullOrEmpty() || company == null) {
                result
            } else {
                // An empty job title counts as missing and is replaced by the stored one; a
                // non-empty one is kept.
                result.copy(
                    jobTitle = result.jobTitle?.ifEmpty { null } ?: row.str("job_title"),
                    companyName = company.str("name"),
                    companyDomain = company.str("domain"),
                    companyLogoUrl = company.str("logo_url"),
                )
            }
        }
    }

    private const val CONTACT_COLS = "id, name, image_url, job_title, updated_at, " +
        "company:companies!contacts_company_id_fkey(name, domain, logo_url)"

    /** The viewer's own public booking link, or null without a signed-in user. */
    fun bookingLink(): String? {
        val uid = AppSession.userId ?: return null
        // URL-safe alphabet by character replacement; padding is kept.
        val code = Base64.encodeToString(uid.lowercase().toByteArray(), Base64.NO_WRAP)
            .replace('+', '-')
            .replace('/', '_')
        return "https://booking.example/book/$code"
    }
}
