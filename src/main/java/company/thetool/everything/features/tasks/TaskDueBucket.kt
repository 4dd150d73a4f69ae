package company.thetool.everything.features.tasks

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * The sections tasks are grouped under in the collapsible list, in order of
 * urgency. A task with no due date lands in [Someday] — the backlog. Bucketing
 * is relative to "today" on the device, so a task due tomorrow morning flips to
 * [Today] as the day rolls over.
 */
enum class TaskDueBucket(val label: String) {
    Today("Today"),
    Tomorrow("Tomorrow"),
    ThisWeek("This week"),
    NextWeek("Next week"),
    Someday("Someday");

    /** Stable key; the enum name. */
    val key: String get() = name

    /**
     * The default due an add into this bucket gets: an hour out for Today
     * (or just now when that would cross midnight), tomorrow 9:00 for
     * Tomorrow, two days out at 9:00 for This week (falling back to tomorrow
     * 9:00 when that is already past the week end), the first day of next
     * week at 9:00 for Next week, and no date at all for Someday.
     */
    fun defaultDue(now: Instant = Instant.now()): Instant? {
        val today = now.atZone(TaskDates.zone).toLocalDate()
        return when (this) {
            Today -> {
                val hourOut = now.plusSeconds(3600)
                // Late in the evening an hour out would land tomorrow, so the due is now itself to
                // stay in Today.
                if (TaskDates.isToday(hourOut, now)) hourOut else now
            }
            Tomorrow -> morning(today, 1)
            // On the week's last two days, two days out reaches next week; tomorrow 9:00 is used
            // instead.
            ThisWeek -> morning(today, 2).takeIf { it.isBefore(weekEnd(now)) }
                ?: morning(today, 1)
            // weekEnd is midnight at the start of next week, so this is that day at 9:00.
            NextWeek -> TaskDates.at(weekEnd(now).atZone(TaskDates.zone).toLocalDate(), 9)
            Someday -> null
        }
    }

    private fun morning(date: LocalDate, daysOut: Long): Instant =
        TaskDates.at(date.plusDays(daysOut), 9)

    companion object {
        /** Start of the following week — the start of [NextWeek]. */
        fun weekEnd(now: Instant = Instant.now()): Instant {
            val today = now.atZone(TaskDates.zone).toLocalDate()
            // Locale-dependent: Locale.US starts weeks on Sunday, so this can differ from the
            // Monday-based weeks in TaskDates.dueText.
            val thisWeekStart = today.with(TemporalAdjusters.previousOrSame(weekFields.firstDayOfWeek))
            return thisWeekStart.plusDays(7).atStartOfDay(TaskDates.zone).toInstant()
        }

        fun of(task: TaskItem, now: Instant = Instant.now()): TaskDueBucket =
            task.due?.let { of(it, now) } ?: Someday

        // Each bound is exclusive, so past dues count as Today and anything from two week-starts
        // out is Someday, like no date.
        fun of(due: Instant, now: Instant = Instant.now()): TaskDueBucket {
            val today = now.atZone(TaskDates.zone).toLocalDate()
            val tomorrowStart = today.plusDays(1).atStartOfDay(TaskDates.zone).toInstant()
            val dayAfterStart = today.plusDays(2).atStartOfDay(TaskDates.zone).toInstant()
            val weekEnd = weekEnd(now)
            val nextWeekEnd = weekEnd.plus(7, ChronoUnit.DAYS)
            return when {
                due.isBefore(tomorrowStart) -> Today
                due.isBefore(dayAfterStart) -> Tomorrow
                due.isBefore(weekEnd) -> ThisWeek
                due.isBefore(nextWeekEnd) -> NextWeek
                else -> Someday
            }
        }

        /**
         * A short due caption: "Yesterday" / "Nd late" for past days, the time
         * for today and tomorrow, the day name up to the end of next week, then
         * a plain date.
         */
        fun shortWhen(date: Instant, now: Instant = Instant.now()): String = when {
            // Earlier today is not late; it falls through to the time branch.
            date.isBefore(now) && !TaskDates.isToday(date, now) -> {
                val days = ChronoUnit.DAYS.between(
                    date.atZone(TaskDates.zone).toLocalDate(),
                    now.atZone(TaskDates.zone).toLocalDate(),
                )
                // days is at least 1 here, since today was excluded.
                if (days <= 1) "Yesterday" else "${days}d late"
            }
            TaskDates.isToday(date, now) || TaskDates.isTomorrow(date, now) ->
                TaskDates.format(date, "h:mm a")
            // Weekday names reach the end of next week, so one name can mean this week or next.
            date.isBefore(weekEnd(now).plus(7, ChronoUnit.DAYS)) ->
                TaskDates.format(date, "EEE")
            else -> TaskDates.format(date, "d MMM")
        }

        // Exact, case-sensitive match on the enum name; an unknown key gives null.
        fun byKey(key: String): TaskDueBucket? = entries.firstOrNull { it.key == key }

        /** The locale's week rules; its first day is where a week starts. */
        private val weekFields: WeekFields
            get() = WeekFields.of(Locale.getDefault())
    }
}
