/*
 * Turns ISO or naive timestamp strings into Instants and formats instants and calendar days as
 * labels in the mutable display zone. Every day boundary, label and naive-string conversion reads
 * `zone` when it runs. Parse results and formatters are kept in concurrent caches. A cached parse
 * keeps the zone that was in force when the string was first parsed.
 */
package company.thetool.everything.features.meetings

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Timezone-safe date/time helpers using java.time.
 * ISO timestamps are compared as [Instant]s so +00:00/Z/offset forms
 * are treated alike.
 */
object MtgDate {
    /** Display zone; defaults to the system zone, swappable. */
    var zone: ZoneId = ZoneId.systemDefault()

    fun parse(s: String?): Instant? {
        if (s.isNullOrEmpty()) return null
        // A cache hit returns at once, keyed by the exact input string.
        parsed[s]?.let { return it }
        val res = parseUncached(s) ?: return null
        // When the cache grows past 4000 entries, all of it is dropped before the insert. Failed
        // parses return early and are never cached, so invalid strings are parsed again on each
        // call.
        if (parsed.size > 4000) parsed.clear()
        parsed[s] = res
        return res
    }

    /**
     * Formats are tried in order and the first success wins. The last attempt falls back to null,
     * so no parse error reaches the caller.
     */
    private fun parseUncached(s: String): Instant? {
        // ISO with offset
        try { return OffsetDateTime.parse(s).toInstant() } catch (_: Throwable) {}
        // ISO with Z
        try { return Instant.parse(s) } catch (_: Throwable) {}
        // "...+05" / "...-05" without minutes
        try {
            // A space separator becomes 'T', and a trailing hour-only offset gets minutes added.
            // For example, "…10:00+05" becomes "…T10:00+05:00".
            val fixed = s.replace(' ', 'T').let {
                if (Regex("[+-]\\d{2}$").containsMatchIn(it)) "$it:00" else it
            }
            return OffsetDateTime.parse(fixed).toInstant()
        } catch (_: Throwable) {}
        // naive local → display zone
        return try { LocalDateTime.parse(s).atZone(zone).toInstant() } catch (_: Throwable) { null }
    }

    /**
     * Output is always UTC with milliseconds and a literal Z.
     */
    fun iso(d: Instant): String = isoOut.format(d)

    /** Noon on a calendar day ('yyyy-MM-dd'); noon sidesteps the 2am spring-forward gap. */
    fun dayOnly(s: String): Instant? {
        // Non-numeric parts are dropped, so the size check rejects them. Out-of-range values make
        // LocalDate.of throw, which gives null.
        val p = s.split('-').mapNotNull { it.toIntOrNull() }
        if (p.size != 3) return null
        return try {
            LocalDate.of(p[0], p[1], p[2]).atTime(12, 0).atZone(zone).toInstant()
        } catch (_: Throwable) { null }
    }

    fun local(d: Instant): ZonedDateTime = d.atZone(zone)
    fun day(d: Instant): LocalDate = d.atZone(zone).toLocalDate()
    fun dayKey(d: Instant): String = day(d).toString()
    fun dayKey(d: LocalDate): String = d.toString()

    /** "MMM d, yyyy" / "EEE, MMM d, yyyy" / "MMMM yyyy" … java DateTimeFormatter pattern. */
    fun format(d: Instant, pattern: String): String =
        formatters.getOrPut(pattern) { DateTimeFormatter.ofPattern(pattern, Locale.US) }.format(d.atZone(zone))

    fun format(d: LocalDate, pattern: String): String =
        formatters.getOrPut(pattern) { DateTimeFormatter.ofPattern(pattern, Locale.US) }.format(d)

    fun time(d: Instant): String = format(d, "h:mm a")
    fun startOfDay(d: Instant): Instant = day(d).atStartOfDay(zone).toInstant()
    fun startOfDay(d: LocalDate): Instant = d.atStartOfDay(zone).toInstant()
    /** Week starts Sunday. */
    fun startOfWeek(d: LocalDate): LocalDate {
        // Monday (1) becomes 1, so one day back is Sunday. Sunday (7) becomes 0 and stays the same
        // day.
        val dow = d.dayOfWeek.value % 7 // Sun=0..Sat=6 (Mon=1..Sat=6,Sun=7)
        return d.minusDays(dow.toLong())
    }
    fun startOfMonth(d: LocalDate): LocalDate = d.withDayOfMonth(1)

    fun isToday(d: Instant, now: Instant = Instant.now()): Boolean = day(d) == day(now)
    fun isTomorrow(d: Instant, now: Instant = Instant.now()): Boolean = day(d) == day(now).plusDays(1)
    fun sameDay(a: Instant, b: Instant): Boolean = day(a) == day(b)

    /** "3h ago" / "5d ago" / dd/MM/yyyy for older, or "" for null/invalid. */
    fun ago(s: String?, now: Instant = Instant.now()): String {
        val t = parse(s) ?: return ""
        // A time in the future gives negative minutes, which fall into "just now".
        val m = Duration.between(t, now).toMinutes()
        return when {
            m < 1 -> "just now"
            m < 60 -> "${m}m ago"
            // Each band uses integer division. For example, 1500 minutes is 25 hours, so it falls
            // through to the next band as "1d ago".
            m / 60 < 24 -> "${m / 60}h ago"
            m / 60 / 24 < 30 -> "${m / 60 / 24}d ago"
            else -> format(t, "dd/MM/yyyy")
        }
    }

    /** ms → "M:SS" / "H:MM:SS". */
    fun clock(ms: Double?): String {
        if (ms == null || ms <= 0) return "0:00"
        // Milliseconds are truncated to whole seconds, so 61999 becomes "1:01".
        val s = (ms / 1000).toInt()
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    /** seconds → "MM:SS" / "H:MM:SS". */
    fun mmss(seconds: Double): String {
        // Seconds are rounded, and negative input is clamped to 0.
        val t = max(0, seconds.roundToInt())
        val h = t / 3600; val m = (t % 3600) / 60; val s = t % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }

    /** seconds → "45s" / "12 min" / "1h 05m". */
    fun minutes(seconds: Double): String {
        val s = max(0, seconds.roundToInt())
        if (s < 60) return "${s}s"
        // Minutes are rounded: 3690 s gives "1h 02m", and 3599 s gives "1h 00m".
        val tm = (s.toDouble() / 60).roundToInt()
        val h = tm / 60; val m = tm % 60
        return if (h > 0) "%dh %02dm".format(h, m) else "$m min"
    }

    /**
     * Gives fractional hours in the display zone, so 14:30 gives 14.5.
     */
    fun hourOf(d: Instant): Double { val z = local(d); return z.hour + z.minute / 60.0 }

    fun durationLabel(start: Instant, end: Instant): String {
        // Seconds are truncated and a negative span is clamped to 0, so 90 minutes gives "1 hr 30
        // min".
        val m = max(0L, Duration.between(start, end).toMinutes()).toInt()
        val h = m / 60; val r = m % 60
        return when {
            h > 0 && r > 0 -> "$h hr $r min"
            h > 0 -> "$h hr"
            else -> "$r min"
        }
    }

    fun ordinal(n: Int): String {
        // The teens take "th", so 112 gives "112th" while 21 gives "21st".
        val s = if (n % 100 in 11..13) "th"
        else when (n % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
        return "$n$s"
    }

    /**
     * Cache filled by parse, keyed by the raw input string.
     */
    private val parsed = ConcurrentHashMap<String, Instant>()
    private val isoOut =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    /**
     * Formatters are keyed by pattern and always built with Locale.US.
     */
    private val formatters = ConcurrentHashMap<String, DateTimeFormatter>()
}
