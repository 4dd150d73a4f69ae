/*
 * Turns instants and underscore-separated strings into short display text. Relative ages are
 * counted in whole elapsed minutes against the current clock and switch to an absolute month and
 * day once seven days have passed. The absolute formats use the system zone and default locale as
 * they stand at each call.
 */
package company.thetool.everything.features.automation

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

object AreaFormat {
    /**
     * A getter rather than a stored value, so a change to the device time zone is picked up by the
     * next call.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    fun ago(i: Instant?): String {
        if (i == null) return ""
        // Integer division truncates toward zero, so 90 seconds ago gives 1 ("1m") and 30 seconds
        // ahead gives 0 ("now").
        val m = ((Instant.now().toEpochMilli() - i.toEpochMilli()) / 60000L).toInt()
        if (abs(m) < 1) return "now"
        if (m < 0) return inFuture(-m)
        if (m < 60) return "${m}m"
        val h = m / 60
        if (h < 24) return "${h}h"
        val d = h / 24
        if (d < 7) return "${d}d"
        // From 7 days on, the month and day are shown without a year.
        return monthDay(i)
    }

    private fun inFuture(m: Int): String {
        if (m < 60) return "in ${m}m"
        val h = m / 60
        if (h < 24) return "in ${h}h"
        return "in ${h / 24}d"
    }

    fun monthDay(i: Instant): String =
        i.atZone(zone).format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))

    fun monthDayYear(i: Instant): String =
        i.atZone(zone).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()))

    fun monthDayTime(i: Instant): String =
        i.atZone(zone).format(DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.getDefault()))

    fun time(i: Instant): String =
        i.atZone(zone).format(DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault()))

    /**
     * For example "ACTIVE_TASK" becomes "Active Task", and doubled underscores leave empty words
     * that keep the extra space.
     */
    fun pretty(v: String): String = v.replace('_', ' ').split(' ').joinToString(" ") { w ->
        w.lowercase().replaceFirstChar { it.uppercase() }
    }

    fun capitalized(v: String): String = pretty(v)

    /**
     * plural(1, "run") gives "1 run", while plural(0, "run") gives "0 runs".
     */
    fun plural(n: Int, one: String, many: String = "${one}s"): String = "$n ${if (n == 1) one else many}"
}
