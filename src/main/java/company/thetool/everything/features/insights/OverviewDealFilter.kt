package company.thetool.everything.features.insights

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Pure, headless filter+sort for the open + closed deal pipelines. */
object OverviewDealFilter {
    val closeLabels = listOf(
        "any" to "Any close date", "overdue" to "Overdue", "month" to "This month",
        "quarter" to "This quarter", "none" to "No close date",
    )
    val sortLabels = listOf(
        "updated" to "Recently updated", "value" to "Highest value", "close" to "Close date",
    )

    /** @param status "open"|"closed" pipeline scope; any other value keeps all deals.
     * @param stages the stage multi-select set (empty = no constraint).
     * @param owners the owner id multi-select set (empty = no constraint).
     * @param closeBucket one of [closeLabels] keys. */
    fun apply(
        all: List<OverviewDeal>,
        query: String, status: String,
        stages: Set<String>, owners: Set<String>,
        closeBucket: String, sort: String,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        now: Instant = Instant.now(),
    ): List<OverviewDeal> {
        var res = all
        // Month-end: first day of the NEXT month, minus one second — so it stays correct
        // across DST and any month length (Instant arithmetic absorbs it).
        val monthEnd = today.withDayOfMonth(1).plusMonths(1).atStartOfDay(zone).toInstant().minusSeconds(1)
        // Quarter start month: August gives (7/3)*3+1 = 7, so the end is 30 September 23:59:59.
        val quarterEnd = LocalDate.of(today.year, ((today.monthValue - 1) / 3) * 3 + 1, 1).plusMonths(3).atStartOfDay(zone).toInstant().minusSeconds(1)

        res = when (status) { "open" -> res.filter { !it.isTerminal }; "closed" -> res.filter { it.isTerminal }; else -> res }
        if (stages.isNotEmpty()) res = res.filter { it.stage in stages }
        // Once owners are selected, deals without an owner never match.
        if (owners.isNotEmpty()) res = res.filter { it.owner?.get("id")?.text in owners }
        // Month and quarter buckets exclude past dates, so overdue deals appear only under
        // "overdue", which also drops closed deals.
        if (closeBucket != "any") res = res.filter { d ->
            val c = d.row["expected_close_date"].date
            when (closeBucket) {
                "none" -> c == null
                "overdue" -> if (c == null) false else c < now && !d.isTerminal
                "month" -> if (c == null) false else c >= now && c <= monthEnd
                else -> if (c == null) false else c >= now && c <= quarterEnd  // quarter
            }
        }
        val q = query.lowercase()
        // Case-insensitive match on the deal name or any company name; contacts are not searched.
        if (q.isNotEmpty()) res = res.filter { d ->
            d.name.lowercase().contains(q) || d.companies.any { it["name"].str.lowercase().contains(q) }
        }
        // Deals missing the sort date go last in both date sorts.
        return when (sort) {
            "value" -> res.sortedByDescending { it.displayValue }
            "close" -> res.sortedBy { it.row["expected_close_date"].date ?: Instant.MAX }
            else -> res.sortedByDescending { it.row["updated_at"].date ?: Instant.MIN }
        }
    }
}
