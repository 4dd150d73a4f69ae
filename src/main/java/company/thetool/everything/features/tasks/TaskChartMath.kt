package company.thetool.everything.features.tasks

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Pure date math for the create-vs-complete chart.
 */
object TaskChartMath {
    /** The window immediately before [r] with the same number of days. */
    fun previous(r: TaskChartRange): TaskChartRange {
        // DAYS.between excludes the end, so an inclusive range 10–16 gives 6 and the previous
        // window is 3–9, also seven days.
        val days = ChronoUnit.DAYS.between(r.start, r.end)
        val end = r.start.minusDays(1)
        return TaskChartRange(end.minusDays(days), end)
    }

    /** % change from [previous] to [current]; `null` when both are 0, `+100` when growing
     *  from 0. */
    fun change(current: Int, previous: Int): Double? = when {
        previous == 0 && current == 0 -> null
        // Any growth from zero reports 100, e.g. 0→7 gives 100.0; otherwise 4→5 gives 25.0.
        previous == 0 -> 100.0
        else -> (current - previous).toDouble() / previous * 100
    }

    /** Round [value] up to a multiple of 4 with a floor of 4 — the chart Y ceiling. */
    fun niceMax(value: Int): Int = if (value <= 4) 4 else (Math.ceil(value / 4.0).toInt() * 4)

    /**
     * A `(day, created, completed)` point for every calendar day in [r]
     * (chart-local calendar days). A task counts toward "created" on its
     * `created` instant's local day and toward "completed" on its `completed`
     * instant's local day. Both counts may be non-zero for the same day
     * (same-day completion). Days that have no data are filled with `(0, 0)`.
     */
    fun points(tasks: List<TaskItem>, r: TaskChartRange): List<Triple<LocalDate, Int, Int>> {
        // instant ↔ calendar-day bucketing in the `TaskDates` zone.
        val zone = TaskDates.zone
        // mapNotNull skips tasks with no created or completed instant, so they add to no day.
        val createdByDay = tasks
            .mapNotNull { it.created?.atZone(zone)?.toLocalDate() }
            .groupingBy { it }
            .eachCount()
        val completedByDay = tasks
            .mapNotNull { it.completed?.atZone(zone)?.toLocalDate() }
            .groupingBy { it }
            .eachCount()
        val out = mutableListOf<Triple<LocalDate, Int, Int>>()
        var d = r.start
        // isAfter keeps end inclusive; if end precedes start the list is empty.
        while (!d.isAfter(r.end)) {
            out += Triple(d, createdByDay[d] ?: 0, completedByDay[d] ?: 0)
            d = d.plusDays(1)
        }
        return out
    }
}
