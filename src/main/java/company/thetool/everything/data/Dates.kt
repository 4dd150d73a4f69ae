package company.thetool.everything.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Date parsing and formatting. Full ISO8601 datetimes and date-only values
 *  are both accepted; date-only strings are pinned to midnight in the local
 *  zone. */
object Dates {

    /**
     * Read on each access, so a change of the default zone takes effect on the next call.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /** Parse full ISO datetime (with fractional seconds / offset) or
     *  date-only; null if unparseable. */
    fun parse(s: String?): Instant? {
        if (s.isNullOrBlank()) return null
        // Each attempt returns on success; a parse exception is swallowed and the next format is
        // tried.
        runCatching { return Instant.parse(s) }                   // ISO_INSTANT: 2024-01-02T03:04:05Z
        runCatching { return OffsetDateTime.parse(s).toInstant() } // offset / fractions
        runCatching {                                             // space separator with offset
            return OffsetDateTime.parse(s.replace(" ", "T")).toInstant()
        }
        runCatching {                                             // offset-less datetime → local zone
            return LocalDateTime.parse(s.replace(" ", "T")).atZone(zone).toInstant()
        }
        runCatching {                                             // date-only → local midnight
            // take(10) keeps only the "yyyy-MM-dd" head, so trailing text that defeated the
            // earlier parsers is ignored, e.g. "2024-01-02 junk".
            return LocalDate.parse(s.take(10)).atStartOfDay(zone).toInstant()
        }
        return null
    }

    /** Instant as ISO8601, defaulting to now. */
    fun iso(i: Instant = Instant.now()): String = DateTimeFormatter.ISO_INSTANT.format(i)

    fun local(i: Instant): ZonedDateTime = i.atZone(zone)

    /**
     * Compared by local calendar date, so the answer shifts with the device zone.
     */
    fun isToday(i: Instant) = local(i).toLocalDate() == LocalDate.now(zone)
    fun isYesterday(i: Instant) = local(i).toLocalDate() == LocalDate.now(zone).minusDays(1)
    fun isTomorrow(i: Instant) = local(i).toLocalDate() == LocalDate.now(zone).plusDays(1)

    /** Locale short time, e.g. "2:45 PM". */
    fun time(i: Instant): String =
        local(i).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))

    /** "MMM d". */
    fun monthDay(i: Instant): String =
        local(i).format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))

    /** "MMM d, yyyy". */
    fun monthDayYear(i: Instant): String =
        local(i).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()))

    /** "EEE". */
    fun weekday(i: Instant): String =
        local(i).format(DateTimeFormatter.ofPattern("EEE", Locale.getDefault()))

    /** Inbox-row style: time today, "Yesterday", else "MMM d".
     *  Unparseable → "". */
    fun listDate(s: String?): String {
        val d = parse(s) ?: return ""
        return when {
            isToday(d) -> time(d)
            isYesterday(d) -> "Yesterday"
            else -> monthDay(d)
        }
    }

    /** Cards / comments / search: time today, "Yesterday", weekday within a
     *  week, else "MMM d". */
    fun relative(s: String?): String {
        val d = parse(s) ?: return ""
        if (isToday(d)) return time(d)
        if (isYesterday(d)) return "Yesterday"
        // Counts calendar days in the local zone, not 24-hour spans; a future date gives a
        // negative count and so a weekday.
        val days = ChronoUnit.DAYS.between(local(d).toLocalDate(), LocalDate.now(zone))
        return if (days < 7) weekday(d) else monthDay(d)
    }

    /** Full message timestamp: time today, "Yesterday …", "MMM d, …" this
     *  year, else "MMM d, yyyy, …". */
    fun messageTime(s: String?): String {
        val d = parse(s) ?: return ""
        val t = time(d)
        return when {
            isToday(d) -> t
            isYesterday(d) -> "Yesterday $t"
            // The year is omitted only within the current local year.
            local(d).year == LocalDate.now(zone).year -> "${monthDay(d)}, $t"
            else -> "${monthDayYear(d)}, $t"
        }
    }

    /** "2m" / "3h" / "5d" / "2w"; from five weeks on falls back to an
     *  absolute "MMM d". */
    fun shortAgo(d: Instant, now: Instant = Instant.now()): String {
        // Clamped at zero so a future instant reads "now" instead of a negative count.
        val secs = maxOf(0L, ChronoUnit.SECONDS.between(d, now))
        if (secs < 60) return "now"
        var n = secs / 60
        if (n < 60) return "${n}m"
        // Each step truncates, so 119 minutes gives "1h" and 13 days gives "1w".
        n /= 60
        if (n < 24) return "${n}h"
        n /= 24
        if (n < 7) return "${n}d"
        n /= 7
        if (n < 5) return "${n}w"
        return monthDay(d)
    }
}
