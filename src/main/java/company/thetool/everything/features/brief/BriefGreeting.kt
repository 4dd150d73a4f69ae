/*
 * Picks one greeting line for the brief from time-of-day pools, adds Monday, Friday and weekend
 * extras, and fills in the user's first name. line sorts the hour and weekday of now into a period
 * and copies the matching pool, then appends any day extras. It indexes the result with hash of a
 * seed built from the user and the hour, so the pick stays the same within an hour. fill then puts
 * in the name or strips the placeholder.
 */
package company.thetool.everything.features.brief

import java.time.DayOfWeek
import java.time.ZonedDateTime
import kotlin.math.abs

object BriefGreeting {
        /**
         * Every period pool uses {name} as a placeholder, which fill either replaces or removes.
         */
        private val earlyMorning = listOf(
                "You are up early, {name}",
                "You beat the sun here",
                "Early start, {name}",
                "The quiet hour is all yours",
                "Nobody has emailed you yet",
                "First one in, {name}",
                "The world is still waking up",
        )
        private val morning = listOf(
                "Morning, {name}",
                "Good morning, {name}",
                "Look who is up",
                "A fresh one, {name}",
                "Coffee first, then everything else",
                "Back at it, {name}",
                "The day is still yours to shape",
                "Let us see what came in overnight",
                "Ready when you are, {name}",
                "Clean slate, {name}",
        )
        private val afternoon = listOf(
                "Afternoon, {name}",
                "Good afternoon, {name}",
                "Still going strong",
                "Second wind time",
                "Halfway there, {name}",
                "The busy middle, {name}",
                "Back from lunch, {name}",
                "Prime inbox hours",
                "Plenty of day left, {name}",
        )
        private val evening = listOf(
                "Evening, {name}",
                "Good evening, {name}",
                "The home stretch, {name}",
                "Winding down, {name}",
                "One last look, {name}",
                "Almost a wrap, {name}",
                "You have earned the evening",
        )
        private val night = listOf(
                "Still here, {name}",
                "Burning the late oil",
                "Most of this can wait for morning",
                "The night shift, {name}",
                "Late one, {name}",
                "Nothing good happens in the inbox after midnight",
                "Go get some sleep, {name}",
        )

        fun line(
                name: String?,
                userId: String?,
                now: ZonedDateTime = ZonedDateTime.now(),
        ): String {
                val hour = now.hour
                // Renumbers the week so Sunday is 0 and Monday to Saturday are 1 to 6, since
                // java.time numbers Sunday as 7.
                val day =
                        if (now.dayOfWeek == DayOfWeek.SUNDAY) 0 else now.dayOfWeek.value
                // Hours 0 to 4 and 22 to 23 are night, 5 to 7 early morning, 8 to 11 morning, 12
                // to 16 afternoon and 17 to 21 evening, read in the zone of now.
                val period =
                        when {
                                hour < 5 -> "night"
                                hour < 8 -> "earlyMorning"
                                hour < 12 -> "morning"
                                hour < 17 -> "afternoon"
                                hour < 22 -> "evening"
                                else -> "night"
                        }
                val base =
                        when (period) {
                                "earlyMorning" -> earlyMorning
                                "morning" -> morning
                                "afternoon" -> afternoon
                                "evening" -> evening
                                else -> night
                        }
                // The pool is copied so the extras added below never grow the shared lists.
                val list = base.toMutableList()
                // Monday before noon adds three lines, so at 9 o'clock on a Monday the pick is
                // made from 13 lines.
                if (day == 1 && (period == "morning" || period == "earlyMorning")) {
                        list.addAll(listOf("Monday again, {name}", "A new week, {name}", "Monday. Ease into it"))
                }
                // Friday extras apply in every period except night, so not before 5 or from 22
                // onwards.
                if (day == 5 && period != "night") {
                        list.addAll(listOf("Friday, {name}", "Nearly the weekend, {name}", "Friday. Land the plane"))
                }
                // Weekend extras apply at any hour, so Saturday night draws from 7 plus 3, or 10
                // lines.
                if (day == 0 || day == 6) {
                        list.addAll(
                                listOf(
                                        "Working on a weekend, {name}",
                                        "Weekend mode, {name}",
                                        "It is the weekend, technically",
                                )
                        )
                }
                // The seed joins user, year, zero-based month, day of month and hour. The same
                // user therefore gets the same line for a whole hour, and every null userId shares
                // the anon seed.
                val seed =
                        listOf(
                                        userId ?: "anon",
                                        now.year.toString(),
                                        (now.monthValue - 1).toString(),
                                        now.dayOfMonth.toString(),
                                        hour.toString(),
                                )
                                .joinToString(":")
                // Takes the first non-empty word split on spaces, so "  Ada  Lovelace" gives Ada.
                // A null or blank name gives an empty string.
                val first = (name ?: "").trim().split(" ").firstOrNull { it.isNotEmpty() }
                // hash never returns a negative number and the list always has entries, so the
                // modulo always gives a valid index.
                return fill(list[(hash(seed) % list.size).toInt()], first ?: "")
        }

        // FNV-1a 32-bit, widened to a Long so the absolute value never overflows.
        fun hash(seed: String): Long {
                var h = 0x811c9dc5.toInt()
                for (ch in seed) {
                        h = h xor ch.code
                        // Int multiplication wraps modulo 2^32, which keeps every step within 32
                        // bits.
                        h *= 0x01000193
                }
                // The result lies in 0 to 2^31, since the absolute value of Int.MIN_VALUE as a
                // Long is 2147483648.
                return abs(h.toLong())
        }

        private fun fill(line: String, name: String): String {
                if (name.isNotEmpty()) return line.replace("{name}", name)
                // Removes a placeholder that follows a comma, so "Morning, {name}" becomes
                // "Morning". Any other {name} becomes "you".
                return Regex(",\\s*\\{name\\}").replace(line, "").replace("{name}", "you").trim()
        }
}
