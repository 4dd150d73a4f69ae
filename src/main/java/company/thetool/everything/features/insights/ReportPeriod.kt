/*
 * Turns period codes into display labels and ISO date ranges; a code is a preset key or
 * custom:from:to, which custom builds and parse reads, and label and days try parse before the
 * presets.
 */
package company.thetool.everything.features.insights

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Report period presets and their date ranges. Weeks start on Monday; current periods end today.
 */
object ReportPeriod {
    val options = listOf(
        "this_week" to "This week",
        "last_week" to "Last week",
        "this_month" to "This month",
        "last_month" to "Last month",
        "this_quarter" to "This quarter",
        "last_quarter" to "Last quarter",
        "this_year" to "This year",
    )
    val ranges = listOf(
        "today" to "Today",
        "7d" to "Last 7 days",
        "30d" to "Last 30 days",
        "90d" to "Last 90 days",
    ) + options + listOf("last_12_months" to "Last 12 months")

    fun isCustom(p: String) = parse(p) != null

    /**
     * Needs exactly three colon-separated parts starting with custom; the dates are not checked.
     */
    fun parse(p: String): Pair<String, String>? {
        val parts = p.split(":")
        return if (parts.size == 3 && parts[0] == "custom") parts[1] to parts[2] else null
    }

    fun custom(a: LocalDate, b: LocalDate): String {
        // Orders the pair so from is never after to.
        val (from, to) = if (a.isAfter(b)) b to a else a to b
        return "custom:$from:$to"
    }

    fun label(p: String): String {
        parse(p)?.let { (fromString, toString) ->
            val from = InsightDate.day(fromString) ?: return@let
            val to = InsightDate.day(toString) ?: return@let
            fun md(d: LocalDate, format: String) = d.format(DateTimeFormatter.ofPattern(format, Locale.US))
            return when {
                fromString == toString -> md(from, "d MMM yyyy")
                // Same year and month (first seven ISO characters) share one month name, e.g. 3-17
                // Mar followed by the year.
                fromString.take(7) == toString.take(7) -> "${md(from, "d")}-${md(to, "d MMM yyyy")}"
                // Same year only: each day keeps its month, and the year is written once.
                fromString.take(4) == toString.take(4) -> "${md(from, "d MMM")} - ${md(to, "d MMM yyyy")}"
                else -> "${md(from, "d MMM yyyy")} - ${md(to, "d MMM yyyy")}"
            }
        }
        return (options + ranges).firstOrNull { it.first == p }?.second ?: p
    }

    /**
     * Bounds are inclusive: 7d starts six days back, counting seven days.
     */
    fun days(p: String, today: LocalDate = LocalDate.now()): Pair<String, String> {
        // Custom codes return their stored strings as-is.
        parse(p)?.let { return it }
        fun weekStart(d: LocalDate) = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Months 1-3, 4-6, 7-9, 10-12 start at 1, 4, 7, 10 (month 8: (7/3)*3+1 = 7); last_quarter
        // steps back three months, crossing into the prior year from January to March.
        fun quarterStart(d: LocalDate) = LocalDate.of(
            d.year,
            ((d.monthValue - 1) / 3) * 3 + 1,
            1,
        )
        // unknown presets fall back to the current month
        val (from, to) = when (p) {
            "this_week" -> weekStart(today) to today
            "last_week" -> weekStart(today.minusWeeks(1)).let { it to it.plusDays(6) }
            "this_month" -> today.withDayOfMonth(1) to today
            "last_month" -> today.minusMonths(1).withDayOfMonth(1).let {
                it to it.with(TemporalAdjusters.lastDayOfMonth())
            }
            "this_quarter" -> quarterStart(today) to today
            "last_quarter" -> quarterStart(today.minusMonths(3)).let { it to it.plusMonths(3).minusDays(1) }
            "this_year" -> today.withDayOfYear(1) to today
            "today" -> today to today
            "7d" -> today.minusDays(6) to today
            "30d" -> today.minusDays(29) to today
            "90d" -> today.minusDays(89) to today
            "last_12_months" -> today.minusMonths(12).plusDays(1) to today
            else -> today.withDayOfMonth(1) to today
        }
        // LocalDate.toString gives yyyy-MM-dd, the same form custom writes.
        return from.toString() to to.toString()
    }
}
