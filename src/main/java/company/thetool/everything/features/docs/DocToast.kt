package company.thetool.everything.features.docs

import java.util.UUID

/** A transient notification shown over a doc. */
data class DocToast(
    val message: String,
    /** Offer an inline "undo" affordance. */
    val undo: Boolean = false,
    val id: String = UUID.randomUUID().toString(),
)
