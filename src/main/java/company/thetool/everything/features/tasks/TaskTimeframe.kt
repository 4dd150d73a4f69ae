/*
 * Turns each dashboard timeframe into a TaskChartRange of dates measured from a given day, which
 * defaults to the system clock's date. Current periods run from the period's first day to today.
 * Previous periods run from the prior period's first day to the day before the current period
 * starts.
 */
package company.thetool.everything.features.tasks

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Task-dashboard timeframes. Weeks start **Monday**.
 */
enum class TaskTimeframe(
    val label: String,
) {
    Today("Today"),

    /** Week = Monday → today. */
    ThisWeek("This week"),

    LastWeek("Last week"),

    ThisMonth("This month"),

    LastMonth("Last month"),

    ThisQuarter("This quarter"),

    LastQuarter("Last quarter");

    fun range(today: LocalDate = LocalDate.now()): TaskChartRange {
        // previousOrSame leaves a Monday unchanged, so on a Monday ThisWeek covers only today.
        val thisWeekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val monthStart = today.withDayOfMonth(1)
        // Integer division snaps to the quarter's first month: month 8 gives ((8-1)/3)*3+1 = 7.
        val quarterStart = today.withMonth(((today.monthValue - 1) / 3) * 3 + 1).withDayOfMonth(1)
        return when (this) {
            Today -> TaskChartRange(today, today)
            ThisWeek -> TaskChartRange(thisWeekStart, today)
            ThisMonth -> TaskChartRange(monthStart, today)
            ThisQuarter -> TaskChartRange(quarterStart, today)
            LastWeek ->
                TaskChartRange(
                    thisWeekStart.minusWeeks(1),
                    thisWeekStart.minusDays(1),
                )
            LastMonth ->
                TaskChartRange(
                    monthStart.minusMonths(1),
                    monthStart.minusDays(1),
                )
            LastQuarter ->
                TaskChartRange(
                    quarterStart.minusMonths(3),
                    quarterStart.minusDays(1),
                )
        }
    }
}
