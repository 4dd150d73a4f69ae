package company.thetool.everything.features.calls

import company.thetool.everything.data.Dates
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Human time formatting for the call log; parsing is left to [Dates]. */
object CallTime {
    /**
     * Locale.US fixes the English month names and AM/PM whatever the device locale.
     */
    private val time = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", Locale.US)

    /** A call's length as `m:ss` - `3:04`, `0:45`. */
    fun duration(seconds: Int): String {
        // Example: 184 gives "3:04" and 45 gives "0:45". Minutes are not capped at an hour, so
        // 3725 gives "62:05".
        val m = seconds / 60
        val s = (seconds % 60).toString().padStart(2, '0')
        return "$m:$s"
    }

    /** A call's timestamp relative to [now]: just the time when it is today,
     * `Yesterday` plus the time for yesterday, otherwise the date and the
     * time - `9:04 AM`, `Yesterday 9:04 AM`, `3 Jun 9:04 AM`. Empty for null. */
    fun whenText(instant: Instant?, zone: ZoneId = ZoneId.systemDefault(), now: Instant = Instant.now()): String {
        if (instant == null) return ""
        val zoned = ZonedDateTime.ofInstant(instant, zone)
        // Both dates use the same zone, so "today" means the calendar day. A call at 23:50
        // yesterday reads "Yesterday" even ten minutes later, and future dates take the full date
        // form.
        val today = LocalDate.ofInstant(now, zone)
        val on = zoned.toLocalDate()
        return when (on) {
            today -> time.format(zoned)
            today.minusDays(1) -> "Yesterday ${time.format(zoned)}"
            else -> "${dayMonth.format(zoned)} ${time.format(zoned)}"
        }
    }

    /**
     * Uses the system zone and the current time.
     */
    fun whenText(raw: String?): String = whenText(Dates.parse(raw))
}
