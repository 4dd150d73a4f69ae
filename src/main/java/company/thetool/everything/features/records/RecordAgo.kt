/*
 * Turns the gap between a timestamp and now into a rounded English phrase such as "5 minutes ago"
 * or "in about 2 hours". of parses a string through Dates and gives an empty string when that
 * parse yields null.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Dates
import java.time.Instant
import kotlin.math.abs
import kotlin.math.roundToInt

internal object RecordAgo {
    fun of(iso: String?): String = Dates.parse(iso)?.let { string(it) } ?: ""

    fun string(date: Instant, now: Instant = Instant.now()): String {
        // Elapsed seconds, which are negative for a future date; that sign picks "in" or "ago"
        // while the bands below use only the absolute size.
        val s = (now.toEpochMilli() - date.toEpochMilli()).toDouble() / 1000.0
        val isFuture = s < 0
        val m = abs(s) / 60.0

        val core = when {
            m < 0.5 -> "less than a minute"
            m < 1.5 -> "1 minute"
            m < 44.5 -> plural(m.roundToInt(), "minute")
            m < 89.5 -> "about 1 hour"
            // Band edges sit on half-minutes so rounding stays consistent with the band, for
            // example 100 minutes is 1.67 hours, rounded to "about 2 hours".
            m < 1439.5 -> "about ${plural((m / 60).roundToInt(), "hour")}"
            m < 2519.5 -> "1 day"
            m < 43199.5 -> plural((m / 1440).roundToInt(), "day")
            m < 64799.5 -> "about 1 month"
            m < 86399.5 -> "about 2 months"
            else -> {
                // 43200 minutes is a 30-day month; 20 months gives years 1 and remainder 8, which
                // reads "over 1 year".
                val months = (m / 43200).roundToInt()
                when {
                    months < 12 -> plural(months, "month")
                    else -> {
                        val years = months / 12
                        val rem = months % 12
                        when {
                            rem < 3 -> "about ${plural(years, "year")}"
                            rem < 9 -> "over ${plural(years, "year")}"
                            else -> "almost ${plural(years + 1, "year")}"
                        }
                    }
                }
            }
        }
        return if (isFuture) "in $core" else "$core ago"
    }

    private fun plural(n: Int, word: String): String =
        "$n $word" + if (n == 1) "" else "s"
}
