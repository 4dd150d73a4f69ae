/*
 * Turns timestamp strings into Instants through Dates and renders them as English relative phrases
 * or a month-day label. ago chains parse and relative and falls back to "-" when parsing gives
 * null.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.data.Dates

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/** Date parsing + relative-date formatting. */
object SeqDate {
    fun parse(s: String?): Instant? = Dates.parse(s)

    /** ISO-8601 text of an instant. */
    fun iso(i: Instant): String = i.toString()

    /** Relative date: now / minutes / hours / yesterday / N days / N weeks / months / years (+ in/ago); "-" if unparseable. */
    fun ago(s: String?): String = parse(s)?.let { relative(it) } ?: "-"

    fun relative(d: Instant, now: Instant = Instant.now()): String {
        // Whole seconds from d to now, positive when d is in the past: 90 000 ms gives 90.
        val sec = (now.toEpochMilli() - d.toEpochMilli()) / 1000
        val past = sec >= 0
        val a = abs(sec)

        // Each branch picks the largest unit under its threshold and truncates, so 119 seconds
        // gives 1 minute.
        if (a < 60) return if (past) "now" else "in a moment"
        if (a < 3600) { val n = (a / 60).toInt(); return if (past) "${plural(n, "minute")} ago" else "in ${plural(n, "minute")}" }
        if (a < 86400) { val n = (a / 3600).toInt(); return if (past) "${plural(n, "hour")} ago" else "in ${plural(n, "hour")}" }

        // Days are truncated, so 36 hours gives 1, which prints "yesterday" or "tomorrow".
        val days = (a / 86400).toInt()
        if (days < 7) {
            if (days == 1) return if (past) "yesterday" else "tomorrow"
            return if (past) "${plural(days, "day")} ago" else "in ${plural(days, "day")}"
        }
        // Weeks cover 7 to 29 days, since 2 592 000 s is 30 days: 20 days gives 2 weeks.
        if (a < 2592000) { val n = (a / 604800).toInt(); return if (past) "${plural(n, "week")} ago" else "in ${plural(n, "week")}" }
        // Months are fixed 30-day blocks below 365 days: 200 days gives 6 months.
        if (a < 31536000) { val n = (a / 2592000).toInt(); return if (past) "${plural(n, "month")} ago" else "in ${plural(n, "month")}" }
        val n = (a / 31536000).toInt()
        return if (past) "${plural(n, "year")} ago" else "in ${plural(n, "year")}"
    }

    /**
     * Appends "s" for any n other than 1, so "1 hour" but "2 hours".
     */
    private fun plural(n: Int, unit: String) = "$n $unit${if (n == 1) "" else "s"}"

    /** "MMM d" in the system timezone. */
    fun shortDay(d: Instant): String =
        d.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
}
