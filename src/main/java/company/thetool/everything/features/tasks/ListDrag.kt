package company.thetool.everything.features.tasks

/**
 * The finger's content Y is y + grabY; y can fall outside the list.
 */
internal data class ListDrag(
    val id: String,
    /** Floating card's top Y in LazyList-content coordinates (raw, not clamped). */
    val y: Float,
    /** Grab point within the card, so it stays pinned under the finger. */
    val grabY: Float,
)
