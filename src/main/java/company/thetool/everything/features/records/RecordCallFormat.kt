/*
 * Produces display labels for call records: readable outcome names and a short timestamp. Relative
 * words from Dates are used for today and yesterday.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Dates
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object RecordCallFormat {
    /**
     * Unknown codes are title-cased, so "follow_up_call" becomes "Follow Up Call".
     */
    fun disposition(d: String): String = mapOf(
        "connected" to "Connected",
        "meeting" to "Meeting",
        "meeting_booked" to "Meeting",
        "callback" to "Callback",
        "info_sent" to "Info Sent",
        "referred" to "Referred",
        "gatekeeper" to "Gatekeeper",
        "voicemail" to "Voicemail",
        "left_voicemail" to "Left VM",
        "left_vm" to "Left VM",
        "no_answer" to "No Answer",
        "busy" to "Busy",
        "not_interested" to "Not Interested",
        "invalid" to "Invalid",
        "bad_number" to "Invalid",
    )[d] ?: d.replace('_', ' ').split(' ').joinToString(" ") { w ->
        w.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
    }

    fun time(d: Instant): String {
        val locale = Locale.getDefault()
        val clock = Dates.time(d)
        // Today shows only the clock, yesterday is prefixed with the word, and older dates get day
        // and month without a year.
        if (Dates.isToday(d)) return clock
        if (Dates.isYesterday(d)) return "Yesterday $clock"
        val date = d.atZone(ZoneId.systemDefault())
        val day = DateTimeFormatter.ofPattern("d MMM", locale).format(date)
        return "$day $clock"
    }
}
