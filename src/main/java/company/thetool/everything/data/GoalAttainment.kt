package company.thetool.everything.data

import java.text.NumberFormat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of one goal attainment record: the goal, its metric and unit,
 * and the computed value/target/pct for the period.
 */
@Serializable
data class GoalAttainment(
    val id: String,
    val name: String = "",
    @SerialName("metric_key") val metricKey: String = "",
    @SerialName("metric_label") val metricLabel: String = "",
    val unit: String = "count",
    val scope: String = "",
    val value: Double = 0.0,
    val target: Double = 0.0,
    val pct: Int = 0,
    val period: String = "",
) {
    /**
     * Goal-unit-aware value formatting.
     */
    fun format(n: Double): String = when (unit) {
        "currency" -> Money.format(n, "USD")
        "percent" -> "${Math.round(n)}%"
        else -> NumberFormat.getIntegerInstance().format(Math.round(n))
    }
}
