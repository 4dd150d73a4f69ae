/*
 * Turns a routine's schedule into a short English label. `summary` picks the wording from the
 * `interval` key and fills it in with `ordinal` and `time12`. The map overload encodes the map
 * with AppJson and sends it down the same path. Any other interval gives "-".
 */
package company.thetool.everything.features.automation

import company.thetool.everything.data.AppJson
import kotlinx.serialization.json.JsonElement

/**
 * Human-readable schedule summaries for routines.
 * Schedule shape: {interval: "daily"|"weekly"|"monthly"|"hourly"|"custom", time, day_of_week, day_of_month, minute, every, unit}.
 */
object RoutineSchedule {
    val days = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

    /**
     * Endings 11 to 13 are checked first, so 11 gives "11th" and 112 gives "112th", not "112nd".
     */
    fun ordinal(n: Int): String = when {
        n % 100 in 11..13 -> "${n}th"
        n % 10 == 1 -> "${n}st"
        n % 10 == 2 -> "${n}nd"
        n % 10 == 3 -> "${n}rd"
        else -> "${n}th"
    }

    /**
     * A null time falls back to 09:00. Text that does not split into two integers comes back
     * unchanged. For example, "13:05" gives "1:05 PM" and "00:30" gives "12:30 AM".
     */
    fun time12(hhmm: String?): String {
        val t = (hhmm ?: "09:00").split(":").mapNotNull { it.toIntOrNull() }
        if (t.size != 2) return hhmm ?: ""
        val (h, m) = t
        val h12 = if (h % 12 == 0) 12 else h % 12
        return "$h12:${"%02d".format(m)} ${if (h < 12) "AM" else "PM"}"
    }

    fun summary(s: J): String = when (s["interval"].text) {
        "hourly" -> {
            val minute = s["minute"].int
            if (minute == 0) "Every hour" else "Every hour at :${"%02d".format(minute)}"
        }
        "daily" -> "Every day at ${time12(s["time"].text)}"
        "weekly" -> {
            // A missing day defaults to index 1 (Monday), and any value is clamped to 0..6, so 9
            // shows as Saturday.
            val day = days[(if (s["day_of_week"].isNull) 1 else s["day_of_week"].int).coerceIn(0, 6)]
            "Every $day at ${time12(s["time"].text)}"
        }
        "monthly" -> "Monthly on the ${ordinal(if (s["day_of_month"].isNull) 1 else s["day_of_month"].int)} at ${time12(s["time"].text)}"
        "custom" -> {
            val every = if (s["every"].isNull) 1 else s["every"].int
            val unit = s["unit"].text ?: "hours"
            // When every is 1, the unit loses its last letter, so "hours" becomes "Every hour".
            // Only "days" adds a time.
            val base = if (every == 1) "Every ${unit.dropLast(1)}" else "Every $every $unit"
            if (unit == "days") "$base at ${time12(s["time"].text)}" else base
        }
        else -> "-"
    }

    /** Overload for schedules given as a raw map. */
    fun summary(map: Map<String, Any>): String = summary(J(AppJson.encodeAny(map)))
}
