package company.thetool.everything.features.inbox

/** Phase of a vertical drag gesture, with its y position. */
sealed class VerticalPhase {
    data class Changed(val y: Float) : VerticalPhase()
    /**
     * Unlike Changed, the final phase also records whether it was a flick.
     */
    data class Ended(val y: Float, val flick: Boolean) : VerticalPhase()
}
