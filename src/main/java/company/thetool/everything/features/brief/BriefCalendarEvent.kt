/*
 * Models one calendar event read from JSON and turns its start and end strings into Instants.
 * parse copies the raw fields and keeps timed and date-only values apart. start and end parse
 * those strings again on every access: first as an offset timestamp, then as a plain instant, and
 * for date-only values as midnight in the system zone.
 */
package company.thetool.everything.features.brief

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

import kotlinx.serialization.json.JsonElement

/**
 * One calendar event as the brief works with it, including the all-day distinction
 * (start.date vs start.dateTime) and the attendee self flag, hangoutLink and recurringEventId.
 */
data class BriefCalendarEvent(
  val id: String,
  val status: String?,
  val summary: String,
  val startDateTime: String?,
  val startDate: String?,
  val endDateTime: String?,
  val endDate: String?,
  val attendees: List<Attendee>,
  val location: String?,
  val hangoutLink: String?,
  val recurringEventId: String?,
  val description: String?,
) {
  data class Attendee(val email: String?, val displayName: String?, val isSelf: Boolean)

  /**
   * Any event without a timed start counts as all-day, even when startDate is also null.
   */
  val allDay: Boolean get() = startDateTime == null

  /** Prefers start.dateTime, falling back to start.date at local midnight. */
  val start: Instant? get() = when {
    startDateTime != null -> parseInstant(startDateTime)
    startDate != null -> parseDay(startDate)
    else -> null
  }

  /** Falls back to [start] when no end can be parsed. */
  val end: Instant? get() = when {
    endDateTime != null -> parseInstant(endDateTime)
    endDate != null -> parseDay(endDate)
    else -> null
  } ?: start

  companion object {
    fun parse(j: JsonElement): BriefCalendarEvent {
      // An attendee whose construction throws is dropped without failing the whole event, and a
      // missing self flag counts as false.
      val attendees = j.list("attendees").mapNotNull { a ->
        runCatching {
          Attendee(a.s("email"), a.s("displayName"), a.b("self") ?: false)
        }.getOrNull()
      }
      return BriefCalendarEvent(
        id = j.s("id").orEmpty(),
        status = j.s("status"),
        summary = j.s("summary") ?: "(No title)",
        startDateTime = j.o("start").s("dateTime"),
        startDate = j.o("start").s("date"),
        endDateTime = j.o("end").s("dateTime"),
        endDate = j.o("end").s("date"),
        attendees = attendees,
        location = j.s("location"),
        hangoutLink = j.s("hangoutLink"),
        recurringEventId = j.s("recurringEventId"),
        description = j.s("description"),
      )
    }

    /**
     * Returns null instead of throwing when neither format fits.
     */
    private fun parseInstant(s: String): Instant? =
      runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(s) }.getOrNull()

    private fun parseDay(s: String): Instant? =
      runCatching { LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant() }.getOrNull()
  }
}
