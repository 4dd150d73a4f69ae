package company.thetool.everything.features.settings

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/** Warmup day/limit arithmetic — scale-up from a start day to a daily cap. Pure.
 *  Dates are UTC day strings (YYYY-MM-DD). */
object WarmupMath {
    const val INCREASE = 10
    const val START = 10
    /**
     * With these defaults, length is 25 days: 10 + 24 × 10 = 250 on day 25.
     */
    const val TARGET = 250

    /** Parse a UTC day string ("YYYY-MM-DD…" — only the date part is used) to a LocalDate;
     *  null when it can't be parsed. */
    fun utcDay(s: String): LocalDate? = runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

    /** Day number, 1-based. Day 1 = the start day; otherwise UTC calendar diff + 1. */
    fun day(startedOn: String, today: LocalDate = LocalDate.now(ZoneOffset.UTC)): Int {
        // An unparseable start date counts as day 1.
        val s = utcDay(startedOn) ?: return 1
        // A start date after today would give zero or less, so it is clamped to 1.
        return maxOf(1, ChronoUnit.DAYS.between(s, today).toInt() + 1)
    }

    /** Per-inbox daily limit on warmup day [day]: start + (day-1) × increase, capped at target. */
    fun limit(start: Int, increase: Int, target: Int, day: Int): Int {
        val raw = start + maxOf(0, day - 1) * increase
        // The floor of 1 keeps the limit positive even when start is zero or negative.
        return maxOf(1, minOf(target, raw))
    }

    /** Schedule length: days until start reaches target at this increase (min 1). */
    fun length(start: Int, increase: Int, target: Int): Int =
        if (start >= target || increase <= 0) 1
        else kotlin.math.ceil((target - start).toDouble() / increase).toInt() + 1
}
