package company.thetool.everything.features.records

import company.thetool.everything.data.Dates
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Inbox-style recency label for a conversation tile. */
object RecordConversationDate {
    /** The time for today, else "d Mon", plus the year when not this calendar year. */
    fun label(d: Instant): String {
        // Today's conversations show only the time.
        if (Dates.isToday(d)) return Dates.time(d)
        // Uses the device zone, so day and month match the local calendar.
        val z = d.atZone(ZoneId.systemDefault())
        val mon = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec")[z.monthValue - 1]
        val base = "${z.dayOfMonth} $mon"
        // Adds the year only outside the current local year, giving "d Mon yyyy".
        return if (z.year != LocalDate.now().year) "$base ${z.year}" else base
    }
}
