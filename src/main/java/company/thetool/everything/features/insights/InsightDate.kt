/*
 * Turns varied timestamp strings into Instants or LocalDates by trying stricter java.time parsers
 * first and falling back step by step, returning null when nothing fits.
 */
package company.thetool.everything.features.insights

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

/** Tolerant timestamp parsing: ISO instants and offsets, space-separated date-times,
 * `+HH` offsets without minutes, and local date-times read as UTC. */
object InsightDate {
    fun parse(s: String): Instant? {
        // A successful parse returns from parse at once; a throw is swallowed and the next attempt
        // runs.
        runCatching { return Instant.parse(s) }
        runCatching { return OffsetDateTime.parse(s).toInstant() }
        val iso = s.replace(' ', 'T')
        runCatching { return OffsetDateTime.parse(iso).toInstant() }
        // A trailing sign with two digits, such as +02, becomes +02:00.
        if (iso.contains(Regex("[+-]\\d{2}$"))) {
            runCatching { return OffsetDateTime.parse("$iso:00").toInstant() }
        }
        if (iso.length >= 19) {
            runCatching {
                // take(19) keeps exactly yyyy-MM-ddTHH:mm:ss and drops fractions or any unparsed
                // suffix.
                return LocalDateTime.parse(iso.take(19))
                    .atZone(ZoneId.of("UTC")).toInstant()
            }
        }
        // Only a bare date reaches localDay, which uses the system zone rather than UTC, so the
        // instant depends on the device.
        return if (s.length == 10) localDay(s) else null
    }

    fun localDay(s: String): Instant? = runCatching {
        LocalDate.parse(s.take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant()
    }.getOrNull()

    fun day(s: String): LocalDate? = runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

    /**
     * ISO yyyy-MM-dd output, so day(dayString(d)) gives back d.
     */
    fun dayString(d: LocalDate): String = d.toString()
}
