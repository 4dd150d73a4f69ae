package company.thetool.everything.features.deals

import company.thetool.everything.data.Dates

/** Parses an ISO timestamp to epoch seconds; throws when the text is not a date. */
object Timestamp {
    fun parse(s: String): Double =
        (Dates.parse(s) ?: throw IllegalArgumentException("Not a timestamp: $s")).toEpochMilli() / 1000.0
}
