package company.thetool.everything.features.contracts

import company.thetool.everything.ui.kit.Icon

/**
 * Human-readable labels for a contract event's `action`. Unknown
 * actions fall back to CStatus.cap of the raw string.
 */
object ContractsAudit {
    /**
     * Matching is exact and case-sensitive, so "Signed" falls through to CStatus.cap. Keep these
     * keys in step with icon(), which maps the same nine actions.
     */
    fun label(action: String): String = when (action) {
        "viewed" -> "Viewed document"
        "opened" -> "Opened signing link"
        "signed" -> "Signed document"
        "completed" -> "All signatures completed"
        "sent" -> "Sent for signing"
        "sent_cc" -> "Shared for visibility"
        "created" -> "Document created"
        "cancelled" -> "Document cancelled"
        "downloaded" -> "Downloaded signed document"
        else -> CStatus.cap(action)
    }

    /** Icon per action; unknown actions get [Icon.info]. */
    fun icon(action: String): Icon = when (action) {
        "viewed" -> Icon.eye
        "opened" -> Icon.mail
        "signed" -> Icon.edit
        "completed" -> Icon.check
        "sent" -> Icon.sendMail
        "sent_cc" -> Icon.mail
        "created" -> Icon.navContracts
        "cancelled" -> Icon.x
        "downloaded" -> Icon.download
        else -> Icon.info
    }
}
