package company.thetool.everything.features.meetings

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Resolved start/end for layout (all-day events have no dateTime). */
val MtgEvent.startInstant: Instant? get() = start?.date?.let(MtgDate::dayOnly) ?: MtgDate.parse(start?.dateTime)
/**
 * A date-only value takes precedence over dateTime.
 */
val MtgEvent.endInstant: Instant? get() = end?.date?.let(MtgDate::dayOnly) ?: MtgDate.parse(end?.dateTime)

val MtgEvent.isAllDay: Boolean get() = start?.date != null && start?.dateTime == null

/** Copy with a new start/end. */
fun MtgEvent.moved(s: Instant, e: Instant) = copy(
    start = MtgEventTime(dateTime = MtgDate.iso(s)),
    end = MtgEventTime(dateTime = MtgDate.iso(e)),
)

/** The event's display title. */
val MtgEvent.title: String get() = summary?.trim().orEmpty().ifEmpty { "(No title)" }

/** Best join URL: hangout link (Meet) else the first conference entry point (video / meet / phone). */
val MtgEvent.joinUrl: String?
    get() = hangoutLink?.takeIf { it.isNotEmpty() }
        ?: conferenceData?.entryPoints?.firstOrNull {
            it.entryPointType == "video" || it.entryPointType == "meet" || it.entryPointType == "phone"
        }?.uri

/** Detects this event's conferencing provider. */
val MtgEvent.conference: MtgConference?
    get() {
        // A Meet hangout link or solution key decides before any text is scanned.
        if (!hangoutLink.isNullOrEmpty()) return MtgConference.GoogleMeet
        if (conferenceData?.conferenceSolution?.key?.type == "hangoutsMeet") return MtgConference.GoogleMeet

        // Everything that identifies which service this is: join link, location,
        // the solution's own name, and description text.
        val blob = listOf(
            joinUrl.orEmpty(),
            location.orEmpty(),
            conferenceData?.conferenceSolution?.name.orEmpty(),
            description.orEmpty(),
        ).joinToString(" ").lowercase()

        fun matches(pattern: String) = Regex(pattern).containsMatchIn(blob)

        // First match wins, so a Zoom link beats a stray "huddle" in the description.
        return when {
            matches("""\bzoom\.us|zoomgov\.com|\bzoommtg:""") -> MtgConference.Zoom

            // Microsoft Teams — teams.microsoft.com / teams.live.com, plus the dedicated msteams: scheme.
            matches("""teams\.microsoft\.com|teams\.live\.com|\bmsteams:""") -> MtgConference.Teams

            // Webex — webex.com links.
            matches("""\bwebex\.com""") -> MtgConference.Webex

            // Apple FaceTime — facetime.apple.com links or the facetime: scheme.
            matches("""facetime\.apple\.com|\bfacetime:""") -> MtgConference.FaceTime

            // Slack Huddle — slack.com/huddle/… links, or the bare word "huddle" in the details.
            matches("""slack\.com/huddle|\bhuddle\b""") -> MtgConference.SlackHuddle

            // Google Meet — meet.google.com links, e.g. pasted into the location field.
            matches("""meet\.google\.com""") -> MtgConference.GoogleMeet

            // Explicit dial-in — tel: join link.
            joinUrl?.startsWith("tel:") == true -> MtgConference.Phone

            else -> null // no conferencing at all — no button
        }
    }

/** The signed-in user's attendance, derived from the confirmations list. */
val MtgEvent.selfResponse: MtgResponse?
    get() = attendees?.firstOrNull { it.isSelf == true }?.let { MtgResponse.of(it.responseStatus) }

/** Needs your confirmation: someone else's event, and you haven't accepted or declined. */
val MtgEvent.isUnanswered: Boolean
    get() = organizer?.isSelf != true && (selfResponse == MtgResponse.NeedsAction || selfResponse == MtgResponse.Tentative)

/** Editable when no other user owns it and you are the organizer. */
fun MtgEvent.canEdit(userId: String?): Boolean =
    (ownerUserId == null || ownerUserId == userId) && organizer?.isSelf == true

/** App palette id, if any. */
val MtgEvent.appColor: String? get() = extendedProperties?.priv?.get("appColor")

/** A user-chosen hex tint, valid only as `#RRGGBB`. */
val MtgEvent.customHex: String?
    get() = extendedProperties?.priv?.get("appColorHex")?.takeIf { it.matches(Regex("^#[0-9A-Fa-f]{6}$")) }

/** Match a recording to the occurrence being popped: by GCal id, else join link + overlapping window. */
fun recordingFor(ev: MtgEvent, list: List<MtgRecording>): MtgRecording? {
    ev.id?.let { id -> list.firstOrNull { it.calendarEventId == id }?.let { return it } }
    val url = ev.joinUrl?.lowercase() ?: return null
    val s = ev.startInstant ?: return null
    // A missing end counts as one hour. A recording then matches if created from one hour before
    // the start to three hours after the end.
    val e = ev.endInstant ?: s.plusSeconds(3600)
    return list.firstOrNull { r ->
        val c = MtgDate.parse(r.createdAt)
        r.meetingUrl?.lowercase() == url && c?.let { it > s.minusSeconds(3600) && it < e.plusSeconds(10800) } == true
    }
}

// ─── Labels / tally ─────────────────────────────────────────────────────────

/** Live countdown for an upcoming call. Null when over or two days or more away. */
fun countdownLabel(start: Instant, end: Instant?, now: Instant): String? {
    val s = Duration.between(now, start).seconds.toDouble()
    return when {
        s <= 0 -> {
            // Already underway → show minutes left.
            if (end != null && end > now) {
                val left = Duration.between(now, end).seconds.toDouble()
                "now · ${ceil(left / 60).toInt()} min left"
            } else null
        }
        // Only for 1 to 59 seconds, e.g. "in 0:45".
        s < 60 -> "in 0:%02d".format(s.toInt()) // seconds in the final minute
        // Rounds up, so 61 seconds reads "in 2 min".
        s < 3600 -> "in ${ceil(s / 60).toInt()} min"
        s < 172800 -> {
            // Truncates, so 5400 seconds reads "in 1 hr 30 min". Under 172800 seconds, which is 48
            // hours.
            val h = (s / 3600).toInt(); val m = ((s % 3600) / 60).toInt()
            if (m > 0) "in $h hr $m min" else "in $h hr"
        }
        else -> null
    }
}

fun rsvpTally(list: List<MtgAttendee>): String {
    // An empty list, or one with no known statuses, returns "".
    val counts = list.groupingBy { MtgResponse.of(it.responseStatus) }.eachCount()
    return listOfNotNull(
        counts[MtgResponse.Accepted]?.let { "$it yes" },
        counts[MtgResponse.Tentative]?.let { "$it maybe" },
        counts[MtgResponse.Declined]?.let { "$it no" },
        counts[MtgResponse.NeedsAction]?.let { "$it awaiting" },
    ).let { if (it.isEmpty()) "" else "· " + it.joinToString(", ") }
}

// ─── Overlap layout ─────────────────────────────────────────────────────────

/** Column packing: place events into the minimum number of overlap columns. */
fun layoutDay(events: List<MtgEvent>, slot: Double): List<MtgPlaced> {
    data class Item(val ev: MtgEvent, val top: Double, val height: Double, val span: Double)

    val hours = 24.0; val canvas = hours * slot; val minH = 24.0
    val items = events.mapNotNull { ev ->
        val s = ev.startInstant ?: return@mapNotNull null
        // A missing end is treated as lasting one day.
        val e = ev.endInstant ?: s.plus(1, ChronoUnit.DAYS)
        val startH = MtgDate.hourOf(s)
        var endH = MtgDate.hourOf(e)
        // An end on a later day, or at or before the start hour, is pushed past 24, so 22:00–01:00
        // gives 22 to 25 and a three-hour span.
        if (!MtgDate.sameDay(s, e) || endH <= startH) endH += hours
        val top = max(0.0, startH * slot)
        // Drawn height is at least minH and clipped at the canvas bottom, while span stays
        // unclipped so overlap grouping still sees the true length.
        val height = min(max((endH - startH) * slot, minH), canvas - top)
        Item(ev, top, height, max(minH, (endH - startH) * slot))
    }.sortedBy { it.top }

    val placed = mutableListOf<MtgPlaced>()
    var i = 0
    while (i < items.size) {
        // Group the connected overlap cluster.
        var end = items[i].top + items[i].span; var j = i + 1
        // Needs items sorted by top; the cluster keeps growing while the next item starts before
        // the furthest end seen so far.
        while (j < items.size && items[j].top < end) { end = max(end, items[j].top + items[j].span); j++ }
        // Greedy column packing within the cluster.
        val cols = mutableListOf<Double>(); val assigned = mutableListOf<Int>()
        for (k in i until j) {
            val item = items[k]
            // First column whose last end <= item.top
            val first = (0 until cols.size).firstOrNull { cols[it] <= item.top } ?: -1
            if (first == -1) { cols.add(item.top + item.span); assigned.add(cols.size - 1) }
            else { cols[first] = item.top + item.span; assigned.add(first) }
        }
        // assigned is indexed from the cluster's first item, hence k - i.
        for (k in i until j) placed += MtgPlaced(items[k].ev, items[k].top, items[k].height, assigned[k - i], max(1, cols.size))
        i = j
    }
    return placed
}

// ─── Creation helpers ───────────────────────────────────────────────────────

/** Default new-event start: the next quarter-hour of the current time, on the picked day. */
fun seedStart(day: LocalDate, now: ZonedDateTime = ZonedDateTime.now(MtgDate.zone)): Instant {
    // Rounds the minute up to a quarter: 10:50 gives 60, which the added seconds carry to 11:00.
    // An exact quarter such as 10:00 stays as is.
    val m = ceil(now.minute / 15.0).toInt() * 15
    return day.atTime(LocalTime.of(now.hour, 0)).atZone(MtgDate.zone).toInstant()
        .plusSeconds(m * 60L)
}

/** Build a recurrence rule for the picked repeat option, anchored on the start. */
fun rrule(rule: String, start: Instant): String? {
    val dowNames = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")
    val local = MtgDate.local(start)
    // dayOfWeek runs 1 for Monday to 7 for Sunday, so % 7 turns Sunday into 0, "SU".
    val dow = dowNames[local.dayOfWeek.value % 7]
    return when (rule) {
        "daily" -> "RRULE:FREQ=DAILY"
        "weekly" -> "RRULE:FREQ=WEEKLY;BYDAY=$dow"
        "weekdays" -> "RRULE:FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"
        "biweekly" -> "RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=$dow"
        "monthly" -> "RRULE:FREQ=MONTHLY;BYMONTHDAY=${local.dayOfMonth}"
        "yearly" -> "RRULE:FREQ=YEARLY"
        else -> null
    }
}
