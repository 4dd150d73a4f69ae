/*
 * Lists the preset time scopes for customer filtering, each pairing a snake_case key held in raw
 * with a readable label for display.
 */
package company.thetool.everything.features.support

/** Time-scope presets for filtering; Custom stands for a user-chosen range. */
enum class CustomerTimeframe(val raw: String, val label: String) {
    /**
     * AllTime is declared first, so it has ordinal 0 and leads entries and values().
     */
    AllTime("all_time", "All time"),
    ThisWeek("this_week", "This week"),
    LastWeek("last_week", "Last week"),
    ThisMonth("this_month", "This month"),
    LastMonth("last_month", "Last month"),
    ThisQuarter("this_quarter", "This quarter"),
    LastQuarter("last_quarter", "Last quarter"),
    ThisYear("this_year", "This year"),
    LastYear("last_year", "Last year"),
    Custom("custom", "Custom")
}
