package company.thetool.everything.features.meetings

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Timezone support for the Meetings hub. Zone display names (CST/EDT/JST…) come from the
 * system tzdata; offsets come from the zone rules per instant, so no fixed table.
 */
object MtgZones {
    /** The zone ids for the picker: region zones of the device zone database, sorted,
     *  built once. */
    val all: List<String> by lazy {
        // Keeps Area/City ids; bare ids like UTC and Etc/, SystemV/ aliases stay out.
        ZoneId.getAvailableZoneIds()
            .filter { "/" in it && !it.startsWith("Etc/") && !it.startsWith("SystemV/") }
            .sorted()
    }

    /** Short display label for a zone at a given instant: a real abbreviation (PST/PDT)
     *  where the tz database has one, else the GMT offset label. */
    fun acronym(id: String, at: Instant = Instant.now()): String {
        val zone = runCatching { ZoneId.of(id) }.getOrDefault(MtgDate.zone)
        val abbr = TimeZone.getTimeZone(zone)
            .getDisplayName(zone.rules.isDaylightSavings(at), TimeZone.SHORT, Locale.US)
        // No abbreviation yields a "GMT-05:00" style name, swapped for the shorter offset label;
        // plain GMT stays.
        return if (abbr.startsWith("GMT") && abbr != "GMT") offsetLabel(id, at) else abbr
    }

    /** `GMT-5` / `GMT+5:30`, from the zone rules per instant. */
    fun offsetLabel(id: String, at: Instant = Instant.now()): String {
        val zone = runCatching { ZoneId.of(id) }.getOrDefault(MtgDate.zone)
        val seconds = zone.rules.getOffset(at).totalSeconds
        val h = seconds / 3600
        // Remainder keeps the sign: -12600 s gives h -3, m 30, "GMT-3:30".
        val m = abs(seconds % 3600) / 60
        return if (m == 0) "GMT%+d".format(h)
        else "GMT%+d:%02d".format(h, m)
    }

    /** A native hour cell in the view zone: `6 AM`. */
    fun hourLabel(hour: Int, day: LocalDate, zone: String): String {
        // The hour is read in MtgDate.zone, then shown in the view zone; half-hour offsets keep
        // minutes, like 6:30 AM.
        val z = day.atTime(hour, 0).atZone(MtgDate.zone)
        val vz = runCatching { ZoneId.of(zone) }.getOrDefault(MtgDate.zone)
        return DateTimeFormatter.ofPattern("h:mm a", Locale.US)
            .format(z.withZoneSameInstant(vz))
            .replace(":00 ", " ")
    }
}
