package company.thetool.everything.features.inbox

/**
 * Computed reply route for an open thread.
 *
 * [disabledReason] is null when replying is allowed.
 */
data class InboxReplyPath(val disabledReason: String? = null, val placeholder: String)
