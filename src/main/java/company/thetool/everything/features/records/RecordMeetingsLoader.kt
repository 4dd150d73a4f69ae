package company.thetool.everything.features.records

import company.thetool.everything.data.Dates
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject

/**
 * Calendar meetings tied to a record, via `/api/calendar/events/entity`. A failed fetch yields
 * `null`.
 */
object RecordMeetingsLoader {
    /**
     * Non-cancelled events tied to `(entity, id)` within six months either side of the start of the
     * current month; `null` means the fetch failed.
     */
    suspend fun load(entity: String, id: String): List<JsonObject>? {
        // The window is anchored to 00:00 local time on the first of the current month, so it
        // stays the same all month. On 15 March it is 1 March.
        val now = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
        // Months are stepped in UTC. From 1 March the window runs from 1 September of the previous
        // year to 1 September.
        val from = now.atZone(ZoneOffset.UTC).minusMonths(6).toInstant()
        val to = now.atZone(ZoneOffset.UTC).plusMonths(6).toInstant()
        val query = "entityType=$entity&entityId=$id" +
            "&timeMin=${RecordsService.enc(from.toString())}" +
            "&timeMax=${RecordsService.enc(to.toString())}"
        // Any thrown error becomes null, so callers can tell a failed fetch from an empty list.
        val result = runCatching { RecordsService.get("/api/calendar/events/entity?$query") }.getOrNull()
            ?: return null
        // Only cancelled events are dropped. An event with no status is kept.
        return asObjects(result).filter { text(it, "status") != "cancelled" }
    }

    /** The event's start, reading `start.dateTime` or a bare `start.date`. */
    fun start(e: JsonObject): Instant? =
        Dates.parse(row(e, "start")?.let { raw(it, "dateTime") }
            ?: row(e, "start")?.let { raw(it, "date") })

    /** The event's end, reading `end.dateTime` or a bare `end.date`. */
    fun end(e: JsonObject): Instant? =
        Dates.parse(row(e, "end")?.let { raw(it, "dateTime") }
            ?: row(e, "end")?.let { raw(it, "date") })

    /** The joinable video link (Meet hangout or a conference video entry point), when present. */
    fun joinUrl(e: JsonObject): String? {
        // A hangoutLink wins over any conference entry point.
        text(e, "hangoutLink")?.let { return it }
        val entry = row(e, "conferenceData")
            ?.let { rows(it, "entryPoints") }
            ?.firstOrNull { text(it, "entryPointType") == "video" } ?: return null
        return text(entry, "uri")
    }

}
