/*
 * Names a metric to drill into, with an audience defaulting to empty.
 */
package company.thetool.everything.features.insights

data class ReportDrilldown(
    val metric: String,
    val audience: String = "",
)
