package company.thetool.everything.features.meetings

import java.time.Instant

/** Phase of a drag-to-create gesture. */
private sealed interface CreatePhase {
    /** Pointer pressed at [at]. */
    data class Began(val at: Instant) : CreatePhase

    /** Pointer dragged; [at] is the latest sampled instant. */
    data class Changed(val at: Instant) : CreatePhase

    /** Pointer released. */
    data object Ended : CreatePhase

    /** Drag aborted. */
    data object Cancelled : CreatePhase
}
