package company.thetool.everything.features.tasks

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Time formatting + relative-date helpers for tasks. Everything is rendered in
 * the device's zone.
 */
object TaskDates {
    /**
     * Read on every access, so a change of the device zone applies from the next call.
     */
    val zone: ZoneId get() = ZoneId.systemDefault()

    /** ISO-8601 (UTC), millisecond precision. */
    fun iso(instant: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.MILLIS))

    /** Format an instant in the local zone with a `DateTimeFormatter` pattern (US locale). */
    fun format(instant: Instant, pattern: String): String =
        instant.atZone(zone).format(DateTimeFormatter.ofPattern(pattern, Locale.US))

    /** A `ZonedDateTime` in the local zone. */
    fun local(instant: Instant): ZonedDateTime = instant.atZone(zone)

    /**
     * Calendar date in the local zone; the checks below compare dates, so 23:59 and 00:01 are a
     * day apart.
     */
    private fun day(instant: Instant): LocalDate = instant.atZone(zone).toLocalDate()

    fun isToday(instant: Instant, now: Instant = Instant.now()): Boolean =
        day(instant) == day(now)

    fun isTomorrow(instant: Instant, now: Instant = Instant.now()): Boolean =
        day(instant) == day(now).plusDays(1)

    fun isYesterday(instant: Instant, now: Instant = Instant.now()): Boolean =
        day(instant) == day(now).minusDays(1)

    /** "Today at 2:00 PM", "Tomorrow at 9:00 AM", "12 Mar at 2:00 PM" — for row meta. */
    fun relativeDue(instant: Instant): String {
        val time = format(instant, "h:mm a")
        return when {
            isToday(instant) -> "Today at $time"
            isTomorrow(instant) -> "Tomorrow at $time"
            isYesterday(instant) -> "Yesterday at $time"
            else -> format(instant, "d MMM 'at' h:mm a")
        }
    }

    /** Build an instant for `date` at `hour:minute` in the local zone. */
    fun at(date: LocalDate, hour: Int, minute: Int = 0): Instant =
        date.atTime(hour, minute).atZone(zone).toInstant()

    /**
     * Human due caption with an overdue marker.
     *
     * Overdue: "Nm overdue" / "Nh overdue" within a day, then "Yesterday",
     * "Nd overdue" within a week, and a plain day + month beyond that.
     * Upcoming: spells out today / tomorrow with the time, the weekday within
     * the current Monday-based week, and an absolute date for anything further out.
     */
    fun dueText(instant: Instant, now: Instant = Instant.now()): String {
        if (instant.isBefore(now)) {
            // Truncated to whole minutes: 30 seconds late reads "0m overdue", 59m59s reads "59m
            // overdue".
            val minutes = Duration.between(instant, now).toMinutes()
            if (minutes < 60) return "${minutes}m overdue"
            val hours = minutes / 60
            if (hours < 24) return "${hours}h overdue"
            // Counts calendar dates, not 24-hour spans: due 23:00 on the 1st with now 00:30 on the
            // 3rd is 25 hours but 2 days.
            val days = ChronoUnit.DAYS.between(day(instant), day(now))
            return when {
                days == 1L -> "Yesterday"
                days < 7L -> "${days}d overdue"
                else -> format(instant, "d MMM")
            }
        }
        if (isToday(instant, now)) return "Today at ${format(instant, "h:mm a")}"
        if (isTomorrow(instant, now)) return "Tomorrow at ${format(instant, "h:mm a")}"

        // Weeks start on Monday here whatever the locale.
        val weekStart = day(now).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Half-open: Monday 00:00 up to, not including, the next Monday. Past times never reach
        // this, having returned as overdue.
        val inThisWeek = !day(instant).isBefore(weekStart) &&
            day(instant).isBefore(weekStart.plusDays(7))
        return if (inThisWeek) {
            format(instant, "EEEE 'at' h:mm a")
        } else {
            format(instant, "d MMMM, yyyy")
        }
    }

    /**
     * Quick-pick instants: three hours out (only while it is still today),
     * tomorrow at 9:00, and next Monday at 9:00.
     */
    fun quick(now: Instant = Instant.now()): List<Pair<String, Instant>> {
        val today = day(now)
        // Three hours of elapsed time, so across a DST shift the wall-clock hour moves by more or
        // less than three.
        val laterToday = now.plusSeconds(3 * 3600)
        val tomorrow = at(today.plusDays(1), 9, 0)
        // On a Monday this is the following Monday, seven days out, never today.
        val nextWeek = at(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusDays(7), 9, 0)
        return buildList {
            // Dropped once three hours out spills past midnight, so it disappears late in the
            // evening.
            if (isToday(laterToday, now)) add("Later today" to laterToday)
            add("Tomorrow" to tomorrow)
            add("Next week" to nextWeek)
        }
    }
}
