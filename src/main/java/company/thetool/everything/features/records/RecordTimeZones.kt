/*
 * Provides a fixed list of time-zone choices, each pairing an IANA zone id with display text, and
 * builds a short label from a zone id. The label pairs the city with the zone's offset at the
 * moment of the call, so the same id can give different labels across daylight-saving changes. A
 * null id gives an empty string.
 */
package company.thetool.everything.features.records

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/** 主流时区选项（IANA id + 展示名） */
object RecordTimeZones {
    /**
     * Each pair holds the zone id first and its display text second; only the first element is in
     * the form ZoneId.of and webLabel parse.
     */
    val options: List<Pair<String, String>> = listOf(
        // North America
        "America/New_York" to "Eastern Time (ET) - New York",
        "America/Chicago" to "Central Time (CT) - Chicago",
        "America/Denver" to "Mountain Time (MT) - Denver",
        "America/Phoenix" to "Arizona (MST) - Phoenix",
        "America/Los_Angeles" to "Pacific Time (PT) - Los Angeles",
        "America/Anchorage" to "Alaska Time (AKT) - Anchorage",
        "Pacific/Honolulu" to "Hawaii Time (HST) - Honolulu",
        "America/Toronto" to "Eastern Time (ET) - Toronto",
        "America/Vancouver" to "Pacific Time (PT) - Vancouver",
        "America/Mexico_City" to "Central Time - Mexico City",
        // South America
        "America/Sao_Paulo" to "Brasília Time - São Paulo",
        "America/Argentina/Buenos_Aires" to "Argentina Time - Buenos Aires",
        // Europe
        "Europe/London" to "GMT/BST - London",
        "Europe/Dublin" to "GMT/IST - Dublin",
        "Europe/Paris" to "CET/CEST - Paris",
        "Europe/Berlin" to "CET/CEST - Berlin",
        "Europe/Amsterdam" to "CET/CEST - Amsterdam",
        "Europe/Madrid" to "CET/CEST - Madrid",
        "Europe/Rome" to "CET/CEST - Rome",
        "Europe/Zurich" to "CET/CEST - Zurich",
        "Europe/Stockholm" to "CET/CEST - Stockholm",
        "Europe/Warsaw" to "CET/CEST - Warsaw",
        "Europe/Athens" to "EET/EEST - Athens",
        "Europe/Istanbul" to "Turkey Time - Istanbul",
        "Europe/Moscow" to "Moscow Time - Moscow",
        "Europe/Lisbon" to "WET/WEST - Lisbon",
        // Middle East, Africa & Asia
        "Asia/Dubai" to "Gulf Standard Time - Dubai",
        "Asia/Jerusalem" to "Israel Time - Jerusalem",
        "Africa/Lagos" to "West Africa Time - Lagos",
        "Africa/Johannesburg" to "South Africa Time - Johannesburg",
        "Asia/Kolkata" to "India Standard Time - Kolkata",
        "Asia/Shanghai" to "China Standard Time - Shanghai",
        "Asia/Hong_Kong" to "Hong Kong Time - Hong Kong",
        "Asia/Tokyo" to "Japan Standard Time - Tokyo",
        "Asia/Seoul" to "Korea Standard Time - Seoul",
        "Asia/Singapore" to "Singapore Time - Singapore",
        // Oceania
        "Australia/Sydney" to "Australian Eastern - Sydney",
        "Australia/Melbourne" to "Australian Eastern - Melbourne",
        "Pacific/Auckland" to "New Zealand Time - Auckland",
        // Universal
        "UTC" to "UTC - Coordinated Universal Time",
    )

    /** 城市名 + 当前 GMT 偏移，如 "New York (GMT-5)"；无法识别的时区 id 原样返回 */
    fun webLabel(tz: String?): String {
        if (tz == null) return ""
        val zone = runCatching { ZoneId.of(tz) }.getOrNull() ?: return tz
        // Takes the last path segment after swapping underscores, so
        // "America/Argentina/Buenos_Aires" gives "Buenos Aires" and "UTC", having no slash, stays
        // "UTC".
        val city = tz.replace('_', ' ').split('/').last()
        // The offset is for now, not for any particular record's time, so "Europe/London" reads
        // GMT in winter and GMT+1 in summer.
        val offSec = zone.rules.getOffset(Instant.now()).totalSeconds
        val h = offSec / 3600
        // For Asia/Kolkata, 19800 s gives h = 5 and m = 30, producing "GMT+5:30"; m is made
        // non-negative so negative half-hour offsets also print correctly.
        val m = abs(offSec % 3600) / 60
        // A zero offset prints bare "GMT" with no sign or digits, e.g. "UTC (GMT)".
        val gmt = if (offSec == 0) "GMT" else {
            // The sign comes from offSec rather than h because h is 0 for offsets smaller than an
            // hour, e.g. -1800 s must still print "GMT-0:30".
            val s = if (offSec >= 0) "+" else "-"
            val hh = abs(h)
            if (m > 0) "GMT$s$hh:${"%02d".format(m)}" else "GMT$s$hh"
        }
        return "$city ($gmt)"
    }
}
