package company.thetool.everything.features.support

/**
 * Unknown values rank like low (0) but display as medium.
 */
object TicketPriority {
    data class Meta(val value: String, val label: String, val color: String)

    /**
     * Keep medium at index 1, because meta falls back to all[1].
     */
    val all = listOf(
        Meta("low", "Low", "gray"),
        Meta("medium", "Medium", "blue"),
        Meta("high", "High", "orange"),
        Meta("urgent", "Urgent", "red"),
    )

    // Unknown values fall back to medium.
    fun meta(value: String) = all.firstOrNull { it.value == value } ?: all[1]

    /** Numeric rank for ordering priorities; unknown values rank 0. */
    fun rank(value: String): Int = mapOf("low" to 0, "medium" to 1, "high" to 2, "urgent" to 3)[value] ?: 0
}
