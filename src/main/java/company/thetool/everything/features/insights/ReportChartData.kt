/*
 * Builds bar-chart payloads as nested string-keyed maps: category for one series over value-sorted
 * slices, multi for several series over fixed categories. Both emit the same fields, including
 * per-series points and totals, a top-level unit and total, and an empty flag.
 */
package company.thetool.everything.features.insights

// --- chart_data builders -----------------------------------------------------
object ReportChartData {

    // Category (bar) chart data with a single series. Points sort by value
    // descending.
    fun category(
        slices: List<Triple<String?, String, Double>>, // key, label, value
        unit: String = "count",
        label: String = "Total",
    ): J {
        // The sort is stable, so equal values keep their input order; values 2, 5, 3 become 5, 3,
        // 2.
        val ordered = slices.sortedByDescending { it.third }
        // For values 5, 3 and 2 this gives 10; a total of 0.0 marks the chart empty.
        val total = ordered.sumOf { it.third }
        return J.of(
            mapOf(
                "viz" to "bar",
                "categories" to ordered.map { mapOf("key" to (it.first ?: it.second), "label" to it.second) },
                "series" to listOf(
                    mapOf(
                        "key" to "value",
                        "label" to label,
                        "unit" to unit,
                        "direction" to "higher_is_better",
                        "color" to null,
                        "points" to ordered.map {
                            // A null key falls back to the label, so each point's key matches the
                            // key of its category.
                            mapOf(
                                "key" to (it.first ?: it.second),
                                "label" to it.second,
                                "value" to it.third,
                            )
                        },
                        "total" to total,
                    ),
                ),
                "range" to mapOf("start" to "", "end" to "", "label" to ""),
                "unit" to unit,
                "total" to total,
                "empty" to (total == 0.0),
            ),
        )
    }

    // Category x multi-series chart data. series = (key, label,
    // (unit, values aligned to categories)).
    fun multi(
        categories: List<Pair<String, String>>, // key, label
        series: List<Triple<String, String, Pair<String, List<Double>>>>,
    ): J {
        // This is also true when there are no series, since all() over nothing is true.
        val empty = series.all { it.third.second.all { v -> v == 0.0 } }
        // Points follow the categories: a missing value reads as 0.0, and extra values are left
        // out of points but still counted in that series' total. The top-level unit and total come
        // from the first series.
        return J.of(
            mapOf(
                "viz" to "bar",
                "categories" to categories.map { mapOf("key" to it.first, "label" to it.second) },
                "series" to series.map { (key, label, vu) ->
                    mapOf(
                        "key" to key,
                        "label" to label,
                        "unit" to vu.first,
                        "direction" to "higher_is_better",
                        "color" to null,
                        "points" to categories.mapIndexed { i, (ck, cl) ->
                            mapOf("key" to ck, "label" to cl, "value" to (vu.second.getOrNull(i) ?: 0.0))
                        },
                        "total" to vu.second.sum(),
                    )
                },
                "range" to mapOf("label" to ""),
                "unit" to (series.firstOrNull()?.third?.first ?: "count"),
                "total" to (series.firstOrNull()?.third?.second?.sum() ?: 0.0),
                "empty" to empty,
            ),
        )
    }
}
