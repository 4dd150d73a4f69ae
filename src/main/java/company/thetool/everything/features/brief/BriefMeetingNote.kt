/*
 * Builds a BriefMeetingNote from loose JSON using the lenient readers, with eventId as the only
 * required field.
 */
package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

/**
 * A note attached to a calendar event. `kind` defaults to `prep` when absent.
 */
data class BriefMeetingNote(
        val eventId: String,
        val kind: String,
        val note: String,
        val outcomes: List<String>,
        val personal: Boolean,
) {
    companion object {
        /**
         * Throws NullPointerException when eventId is missing or not a string. note defaults to
         * empty, personal defaults to false, and outcomes entries that are not strings are
         * dropped.
         */
        fun parse(j: JsonElement): BriefMeetingNote =
                BriefMeetingNote(
                        eventId = j.s("eventId")!!,
                        kind = j.sOr("kind", "prep"),
                        note = j.sOr("note", ""),
                        outcomes = j.strings("outcomes"),
                        personal = j.b("personal") ?: false,
                )
    }
}
