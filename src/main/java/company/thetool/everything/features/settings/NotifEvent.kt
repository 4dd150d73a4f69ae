package company.thetool.everything.features.settings

/**
 * One notification event and what it can do.
 *
 * [supports] is what the delivery layer can produce for the event; switches outside it
 * are forced off. [defaults] is effective when no row exists for the scope.
 */
data class NotifEvent(
    val key: String,
    val label: String,
    val description: String,
    val group: String,
    /** Channels this event can fan out on. */
    val channels: List<String>,
    val supports: List<String>,
    val defaults: Map<String, Boolean>,
    /** Staff-only event. */
    val staffOnly: Boolean = false,
)
