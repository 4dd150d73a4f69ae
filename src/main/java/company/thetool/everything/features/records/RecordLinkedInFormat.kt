/*
 * Builds a US-English LinkedIn connection label, adding the month, day and year when an instant is
 * given.
 */
package company.thetool.everything.features.records

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object RecordLinkedInFormat {
    // "Connected since April 2, 2024", or plain "Connected" with no date.
    fun connectedSince(date: Instant?): String {
        if (date == null) return "Connected"
        val fmt = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)
        // The date is taken in the device's default zone, so an instant near midnight can show a
        // different day depending on the zone.
        return "Connected since " + date.atZone(ZoneId.systemDefault()).format(fmt)
    }
}
