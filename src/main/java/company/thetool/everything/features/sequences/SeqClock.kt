package company.thetool.everything.features.sequences

import java.time.Instant
import kotlin.math.roundToInt

/**
 * Utilities for formatting time values into short, human-readable labels
 * used throughout the Sequences section.
 */
object SeqClock {
    /**
     * Formats [date] relative to [now] as a short countdown string.
     *
     * Examples: "In 5m", "In 3h", "In 2d". The smallest unit is minutes, the
     * largest is days.
     */
    fun until(date: Instant, now: Instant = Instant.now()): String {
        val minutes = (date.toEpochMilli() - now.toEpochMilli()) / 60_000.0
        val m = minutes.roundToInt()
        // Past dates give negative minutes and always stay here.
        if (m < 60) return "In ${m}m"
        // Hours come from already-rounded minutes: 90 gives 2h; 1410 rounds to 24h, then 1d.
        val h = (m / 60.0).roundToInt()
        if (h < 24) return "In ${h}h"
        val d = (h / 24.0).roundToInt()
        return "In ${d}d"
    }

    /**
     * Formats an hour-of-day integer (0–23) as a 12-hour clock string.
     *
     * Examples: hour 0 = "12:00 AM", hour 13 = "1:00 PM".
     */
    fun hour(h: Int): String {
        val h12 = when {
            h == 0 -> 12
            h > 12 -> h - 12
            else -> h
        }
        val ampm = if (h >= 12) "PM" else "AM"
        return "$h12:00 $ampm"
    }
}
