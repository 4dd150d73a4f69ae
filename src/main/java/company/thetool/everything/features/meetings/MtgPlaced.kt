package company.thetool.everything.features.meetings

/**
 * An event with its vertical position, height and column within a laid-out timeline.
 */
data class MtgPlaced(
    val event: MtgEvent,
    val top: Double,
    val height: Double,
    val column: Int,
    val columns: Int,
)
